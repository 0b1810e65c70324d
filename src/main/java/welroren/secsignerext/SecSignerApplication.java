/*
 * Connects the application's desktop shell to its signing engine, its trusted-certificate stack
 * and its update services. Most public signing and certificate methods forward to the SignerEngine
 * created in afterInit, so afterInit must run before they are used. Trusted certificates come from
 * signed PKCS#7 files in the config directory: findLatestCertStack picks the newest valid one,
 * loadCertStack turns it into validation parameters, and getCertStore and getProcessor share one
 * ChainValidator built from them. downloadCertStack fetches a newer stack over HTTP, stores it and
 * reloads it. checkForUpdate compares the installed version recorded in the Windows registry with
 * a downloadable version list and can run a new setup.
 */
package welroren.secsignerext;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secsignersigg.SecSignerConstants;

public class SecSignerApplication extends BaseApplication implements SecPkiProvider, SignerCallback, ExceptionHandler, KeyDecryptor
{

  /** Timeout in milliseconds of connecting to and reading from WelroRen's web site. */
  private static final int HTTP_TIMEOUT = 10000;

  /** The lowest and highest TLS version offered to SecPKI servers (1 = TLS 1.0 ... 4 = TLS 1.3): TLS 1.2 and 1.3. */
  private static final int TLS_MIN_VERSION_MINOR = 3;

  private static final int TLS_MAX_VERSION_MINOR = 4;

  /**
   * Runs checkForUpdate once, after a 5000 ms pause, on a new single-thread executor so the caller
   * is not blocked. Calling shutdown right after submit still lets the queued task run, and the
   * thread ends once the task is done.
   */
  public void scheduleUpdateCheck ()
  {
    var checker = (Callable<Void>) () -> {

      TimeUnit.MILLISECONDS.sleep (5000);
      checkForUpdate ();
      return null;
    };

    var service = Executors.newSingleThreadExecutor ();
    service.submit (checker);
    service.shutdown ();

  }

  /**
   * Returns silently unless update checks are enabled and the registry confirms this install path.
   * It then needs the running version to equal the registry version. It reads a JSON object keyed
   * by version strings and takes the highest key. Only if that key is newer does it look up the
   * Windows setup URL, ask the user, download the setup to a temporary .exe and run it while
   * waiting for it to finish. Each failure is logged and ends the check.
   */
  private final void checkForUpdate ()
  {

    final var settings = super.getSettings ();
    final var version = findInstalledVersion (installPath);

    if (!settings.isUpdateCheckEnabled () || null == version) { return; }

    // A mismatch means the registry describes a different install from the running code, so no
    // update is offered.
    if (!VersionInfo.getVersion ().equalsIgnoreCase (version)) {

      Logger.warn (
        "SecSigner seams to be running from its installation folder which is mentioned in the Windows registry but the version in the Windows registry is " +
        version + " whereas this SecSigner has the version " + VersionInfo.getVersion () + ".");
      return;
    }

    Logger.info ("SecSigner has been started from its Windows installation folder with version " + version +
      ". Will check if a new version of SecSigner is available at WelroRen.");

    var isJdk = settings.isUseJdkUrlConnection ();
    var downloadsUrl = settings.getDownloadsUrl ();
    // getting the update information

    String newestVersion;
    String setupUrl;
    try {

      final var re = HttpRequest.request (downloadsUrl, "GET", null, null, null, false, isJdk, httpConfig (), HTTP_TIMEOUT, HTTP_TIMEOUT, trustManager (), false);
      // A null response or a null body ends the check with a warning.
      final var bytes = null == re ? null : re.getBody ();

      if (null == bytes) {

        Logger.warn ("No information about SecSigner downloads found at: " + downloadsUrl);
        return;
      }
      JsonObject versions = JsonParser.parse (bytes);

      final var verComparator = new VersionComparator ();

      // The TreeSet orders keys by VersionComparator rather than as text and drops duplicates, so
      // last() gives the version the comparator ranks highest.
      final var newerVersions = new TreeSet<String> (verComparator);
      newerVersions.addAll (versions.keys ());

      Logger.info ("SecSigner versions available for download: " + newerVersions);

      if (1 > newerVersions.size ()) {

        Logger.info ("No version listed in the list of SecSigner version available for download.");
        return;
      }
      newestVersion = newerVersions.last ();
      Logger.info ("The newest SecSigner versions available for download is " + newestVersion + ". This SecSigner has the version " + version);

      // A compare result of 0 or less means the newest listed version is not above the installed
      // one, for example when both are equal, so nothing is offered.
      if (0 >= verComparator.compare (newestVersion, version)) { return; }

      final var downloads = versions.getObject (newestVersion);
      if (null == downloads) {

        Logger.error ("No URLs known to download the newest SecSigner version: " + versions);
        return;
      }

      // The setup URL is the string stored under this exact key in the newest version's object;
      // other entries are ignored.
      setupUrl = downloads.getString ("SecSigner for Microsoft Windows");
      if (null == setupUrl) {

        Logger.error ("No URL known to download the Windows setup of the newest SecSigner version: " + versions);
        return;
      }
    }
    catch (Exception x) {

      Logger.error (x, "Could not read information about SecSigner downloads from " + downloadsUrl);
      return;
    }

    Window parent = getParentWindow ();
    final var infoDlg = dialogs ().createConfirmDialog (parent,
      translate (10260020),
      formatTranslation (10260021, newestVersion));

    infoDlg.setVisible (true);
    if (!infoDlg.isConfirmed ()) {

      Logger.info ("Used denied to download and install the SecSigner update.");
      return;
    }

    File setup;
    try {

      Logger.info("Will download the Windows setup of SecSigner version " + newestVersion + " from " + setupUrl);

      final var re = HttpRequest.request (setupUrl, "GET", null, null, null, false, isJdk, httpConfig (), HTTP_TIMEOUT, HTTP_TIMEOUT, trustManager (), false);
      final var bytes = null == re ? null : re.getBody ();

      // createTempFile inserts a unique part between the prefix and the .exe suffix, so repeated
      // downloads get separate files.
      setup = File.createTempFile ("SecSigner-Setup-" + newestVersion + "-", ".exe");
      FileUtil.writeBytes (setup, bytes);


    }
    catch (Exception x) {

      Logger.error (x, "Could not download SecSigner's setup file from " + setupUrl);
      return;
    }

    ProcessBuilder pb = new ProcessBuilder ();
    // cmd.exe /c runs the setup and exits with it; waitFor below blocks this background thread
    // until the setup ends.
    pb.command ("cmd.exe", "/c", setup.getAbsolutePath ());

    Logger.info ("Calling SecSigner's setup using the command: " + pb.command () + " to install the update to version " + newestVersion + ".");

    try {

      Process process = pb.start ();
      // Only exit code 0 shows the completion message; any other code passes without a dialog.
      if (0 == process.waitFor ()) {

        var updateDlg = dialogs ().createMessageDialog (parent, translate (10260022), ErrorCatalog.message (10260023));
        updateDlg.setVisible (true);
      }
    }
    catch (Exception x) {

      Logger.error (x, "Could not run SecSigner's setup using the command: " + pb.command () + ".");
    }

    return;
  }

  /**
   * Returns the registry's CurrentVersion only when installDir is the parent of the 64-bit or
   * 32-bit path stored under the key. For example, a stored path of <dir>\app.exe matches an
   * installDir of <dir>. A null installDir, no registry access or any read error all give null.
   */
  private final String findInstalledVersion (String installDir)
  {

    Logger.info ("This SecSigner's installation path is '" + installDir + "'.");

    if (null == installDir) { return null; }

    File path64bit = null;
    File path32bit = null;
    String key = "SOFTWARE\\WelroRen\\SecSigner";
    String path64bitName = "Path64Bit";
    String path32bitName = "Path";
    String verName = "CurrentVersion";

    // 0 stands for a key that was never opened, so the finally block closes only a handle that
    // regOpenKeyEx returned.
    long kh = 0;
    String path64bitEntry = null;
    String path32bitEntry = null;
    String verEntry = null;

    var registry = registry ();
    if (null == registry) { return null; }

    try {
      // HKEY_LOCAL_MACHINE
      kh = registry.regOpenKeyEx (0x80000002, key, 1);

      path64bitEntry = registry.regQueryValueEx (kh, path64bitName);
      path32bitEntry = registry.regQueryValueEx (kh, path32bitName);
      verEntry = registry.regQueryValueEx (kh, verName);

      Logger.info ("SecSigner's 64 bit installation path in the Windows registry at HKEY_LOCAL_MACHINE\\" + key + "\\" + path64bitName + " has the value '" + path64bitEntry + "'.");
      Logger.info ("SecSigner's 32 bit installation path in the Windows registry at HKEY_LOCAL_MACHINE\\" + key + "\\" + path32bitName + " has the value '" + path32bitEntry + "'.");
      Logger.info ("SecSigner's installed version according to the Windows registry at HKEY_LOCAL_MACHINE\\" + key + "\\" + verName + " has the value '" + verEntry + "'.");

      path64bit = null == path64bitEntry ? null : new File (path64bitEntry);
      path32bit = null == path32bitEntry ? null : new File (path32bitEntry);
    }
    catch (Exception x) {

      Logger.error (x, "Cannot read SecSigner's Windows installation path fron the registry at HKEY_LOCAL_MACHINE\\" + key + "\\" + path64bitName + ".");
      return null;
    }
    finally {
      if (0 != kh) {
        try {

          registry.regCloseKey (kh);
        }
        catch (Exception x) {

          Logger.error (x, "Cannot close SecSigner's Windows installation path registry HKEY.");
        }
      }
    }

    final var expPath = new File (installDir);

    // File.equals compares abstract path names and does not resolve them, so the registry value
    // and installPath must spell the directory the same way.
    var isExpPath64bit = null != path64bit && path64bit.getParentFile ().equals (expPath);
    var isExpPath32bit = null != path32bit && path32bit.getParentFile ().equals (expPath);

    return isExpPath64bit || isExpPath32bit ? verEntry : null;
  }

  /**
   * Adds an HttpAuthenticator backed by this object only when the base configuration has none, so
   * an authenticator set elsewhere is kept.
   */
  @Override
  public HttpClientConfig httpConfig ()
  {

    var cfg = super.httpConfig ();

    if (null == cfg.getAuthenticator ()) {

      cfg.setAuthenticator (new HttpAuthenticator (this));
    }

    return cfg;
  }

  /**
   * Reads the resource JAR from the install path and registers its images; any failure becomes a
   * ServiceException that carries the cause.
   */
  @Override
  protected void loadResources () throws ServiceException
  {

    try {

      Logger.info ("Using SecSigner.jar as resource JAR.");
      addResource (new ImageResources (readJarBytes ()));
    }
    catch (Exception x) {

      throw new ServiceException ("Cannot load SecSigner.jar as JAR resource: " + x.getMessage (), x);
    }

  }

  /**
   * Builds the engine on the config directory; every delegating method below dereferences signer
   * and so needs this to have run.
   */
  @Override
  protected void afterInit ()
  {
    signer = new SignerEngine (new File (getConfigDir ()));
  }

  /**
   * Set once the server has shown either that no newer stack exists or a newer stack that was
   * downloaded; after that downloadCertStack returns false at once for the life of this object.
   */
  private boolean certStackChecked;

  /**
   * Signing date of the stack chosen by findLatestCertStack; while it is null, downloadCertStack
   * compares against the release date.
   */
  private Date certStackDate;

  private SignerEngine signer;

  public void addListener (SignerListener l)
  {
    signer.addListener (l);
  }

  public void removeListener (SignerListener l)
  {
    signer.removeListener (l);
  }

  @Override
  public void dispose ()
  {

    // signer is still null if afterInit never ran, hence the check before disposing it.
    if (null != signer) {
      signer.dispose ();
    }

    super.dispose ();
  }

  public boolean isSignerCertStackAvailable ()
  {
    return signer.isCertStackAvailable ();
  }

  public String getSignerLabel ()
  {
    return signer.getSignerLabel ();
  }

  public boolean isCertStackLoaded ()
  {
    return signer.isCertStackLoaded ();
  }

  public X509Cert[] getCertificates () throws ServiceException
  {
    return signer.getCertificates ();
  }

  @Override
  public SignerEngine.Status getSignerStatus ()
  {
    return signer.getSignerStatus ();
  }

  @Override
  public void resetStatus ()
  {

    signer.resetStatus ();
  }

  public void importKey (SoftSignUnit key, String pwd, SignOptions opts) throws CertificateException2
  {
    signer.importKey (key, pwd, opts, this);
  }

  public boolean hasSigner ()
  {
    return signer.hasSigner ();
  }

  public void initSigner (SoftKeySigner.KeyFileSource privKey, boolean reqKeystore, String ksAlias, SignOptions opts) throws ServiceException, IOException
  {
    // Passes this object as three of the engine's callbacks, together with the current settings
    // flags for stack updates, pseudonyms and ECC.
    signer.initSigner (privKey, reqKeystore, ksAlias, isCertStackUpdateEnabled (), allowPseudonym (), allowEcc (), unusedFlag, true, this, opts, this, this);
  }

  public void initDefaultSigner (boolean fStageDefault) throws ServiceException, IOException
  {
    signer.initDefaultSigner (fStageDefault, true, this, this, this);
  }

  public SignUnit[] getKeyRecords ()
  {
    return signer.getKeyRecords ();
  }

  public SignCard getCertRequest () throws ServiceException
  {
    return signer.getCertRequest ();
  }

  public X509Cert getEncryptCert () throws CertificateException2
  {
    return signer.getEncryptCert ();
  }

  public X509Cert getSignCert () throws CertificateException2
  {
    return signer.getSignCert ();
  }

  public X509Cert getAltCert () throws CertificateException2
  {
    return signer.getAltCert ();
  }

  public KeyStore getKeyStore () throws ServiceException
  {
    return signer.getKeyStore ();
  }

  public void saveKeyStore (byte[] pwd) throws ServiceException
  {
    signer.saveKeyStore (pwd);
  }

  public void setKeyIndex (int index)
  {
    signer.setKeyIndex (index);
  }

  public List<byte[]> getCertBytesList ()
  {
    return signer.getCertBytesList ();
  }

  public X509Cert getCertificateInfo (int index) throws ServiceException
  {
    return signer.getCertificateInfo (index);
  }

  public byte[] decryptData (byte[] data) throws ServiceException
  {
    return signer.decryptData (data, false);
  }

  public SignatureRequest createSignatureRequest (byte[] toHash, SignatureSource src, String signText, byte[] sigDate, HashAlgorithm hashAl, String tsPolicy, byte[] docName, byte[] issuerString,
                             byte[][] serials, SignatureType sigFmt, boolean signCascaded, int chainPos, String chainHashAlg, X509Cert[] chainCerts, Date refDate)
  {

    // Passes this object first and fills the factory's other parameters from fixed values and from
    // the settings flags for stack updates, pseudonyms, ECC and ECDSA.
    return SignatureRequestFactory.create (this, toHash, src, signText, sigDate, hashAl, tsPolicy, docName, issuerString, serials, 0, sigFmt, signCascaded, true, chainPos, chainHashAlg,
      chainCerts, isCertStackUpdateEnabled (), null, allowPseudonym (), allowEcc (), isEcdsaAllowed (), refDate, null);

  }

  public boolean isCertStackUpdateEnabled ()
  {
    return settings ().isCertStackUpdateEnabled ();
  }

  public boolean isFullyReady ()
  {
    // True only when the ready and enabled flags are both set and the engine also reports a ready
    // signer; isReady checks the first flag alone.
    return ready && enabled && signer.isSignerReady ();
  }

  public boolean isReady ()
  {
    return ready;
  }

  private final boolean allowPseudonym ()
  {
    return settings ().isCertAllowPseudonym ();
  }

  private final boolean allowEcc ()
  {
    return settings ().isCertAllowECC ();
  }

  public boolean isEcdsaAllowed ()
  {
    return settings ().isEcdsaAllowed ();
  }

  private static String jarName ()
  {
    return "SecSigner.jar";
  }

  private final byte[] readJarBytes () throws IOException
  {

    final var fileName = jarName ();
    return FileUtil.readResource (fileName, installPath);
  }

  /**
   * Filled on the first getJarBytes call from the storage entry named by the settings' storage key
   * and reused afterwards, so later changes to that key are not seen.
   */
  private byte[] cachedJar;

  public byte[] getJarBytes ()
  {

    if (null == cachedJar) {

      final var internalName = settings ().getStorageKey ();
      cachedJar = storage ().getEntry (internalName).getBytes ();
    }

    return cachedJar;
  }

  public Random getRandom ()
  {
    return signer.getRandom ();
  }

  private String configDirOverride;

  private CertPathBuilder certLoader;

  private ChainValidator certStore;

  // stack of trusted certificates
  private ValidationParams certStackHolder;

  private boolean dirty;

  public String getConfigDirOverride ()
  {
    return configDirOverride;
  }

  public void setConfigDirOverride (String v)
  {
    configDirOverride = v;
  }

  /**
   * Creates the loader on first use and takes its default validation parameters when no others are
   * held.
   */
  public CertPathBuilder ensureCertLoader ()
  {

    if (certLoader == null) {
      certLoader = new CertPathBuilder (storage ());
      if (certStackHolder == null) certStackHolder = certLoader.getValidationParams ();
    }

    return certLoader;
  }

  @Override
  public TlsClientFactory getTlsClientFactory (Connection c)
  {
    // The Connection is not used; each call builds a new factory on the loader's session, limited
    // to minor versions 3 to 4.
    return new TlsClientFactory (ensureCertLoader ().getSession (), httpConfig (), TLS_MIN_VERSION_MINOR, TLS_MAX_VERSION_MINOR, null);
  }

  @Override
  public boolean isReassignEnabled ()
  {
    return false;
  }

  @Override
  public boolean isRoundRobinEnabled ()
  {
    return false;
  }

  public ChainValidator getCertStore ()
  {
    return prepareCertStore ((X509Cert[]) null);
  }

  @Override
  public ChainValidator getProcessor (Long archiveId, Connection c)
  {
    return prepareCertStore ((X509Cert[]) null);
  }

  /**
   * Shared by getCertStore, getProcessor and parseCertStack. The validator is built once over
   * certStackHolder. Certificates passed in are added to that same instance, so those taken from a
   * parsed PKCS#7 stay there for later validations until loadCertStack replaces the instance.
   */
  private final ChainValidator prepareCertStore (X509Cert[] additionalCerts)
  {

    ensureCertLoader ();

    if (certStore == null) certStore = new ChainValidator (certStackHolder);

    if (null != additionalCerts && additionalCerts.length > 0) {

      certStore.addCertificates (additionalCerts);
    }

    return certStore;
  }


  public final MenuLayoutMetrics settings ()
  {
    return getSettings ();
  }

  /**
   * Saves the encryption certificate of the given key, or of the first one, as EncryptCert.der.
   */
  public void saveEncryptCert (SignUnit key) throws ServiceException
  {

    // Record 0 stands in when no key is given.
    if (null == key) { key = signer.getKeyRecord (0); }

    try {

      final var sign = key.getEncryptionCert ();
      final var crt = key.getCertificate ();

      // Falls back to the key's main certificate when it has no separate encryption certificate.
      saveFile (((null == sign ? crt : sign).getEncoded ()), null, "EncryptCert.der");
    }
    catch (Exception x) {

      Logger.info ("Could not save encrypt certificate: " + x);
      // The failure is logged and rethrown with the translated message prefix and the cause.
      throw new ServiceException (translate (90000006) + x.getMessage (), x);
    }

  }


  public boolean isDirty ()
  {
    return dirty;
  }

  public void markDirty ()
  {
    dirty = true;
  }

  private boolean enabled;

  private boolean ready;

  private boolean checkedFlag;

  public boolean isChecked ()
  {
    return checkedFlag;
  }

  private boolean initialized;

  public boolean isInitialized ()
  {
    return initialized;
  }

  private boolean unusedFlag;

  /**
   * Scans the config directory for files named SecSigner-TrustedCerts-*.pkcs7 (the suffix match
   * ignores case), verifies each one and keeps the one with the latest signing date. Corrupt files
   * are deleted, with a dialog for each when beInteractive is set. The choice is used only if it
   * was signed after this build's release date; then certStackDate is set and its content
   * returned, otherwise the method returns null.
   */
  public byte[] findLatestCertStack (boolean beInteractive)
  {

    String configDir = getConfigDir ();

    if (null != configDir) {

      File configFolder = new File (configDir);
      if (configFolder.exists () && configFolder.isDirectory ()) {

        Date latest = null;
        byte[] latestBytes = null;
        File latestFile = null;
        File[] files = configFolder.listFiles ();

        // listFiles gives null on an I/O error, which is treated as zero files.
        int n = null == files ? 0 : files.length;
        for (int i = 0; i < n; i++) {

          String fileName = files[i].getName ();

          if (!fileName.startsWith ("SecSigner-TrustedCerts-") || !fileName.toLowerCase ().endsWith (".pkcs7")) { continue; }

          try {

            CertStack stack = parseCertStack (FileUtil.readBytes (files[i]));
            Date stacksDate = stack.getDate ();

            // Only a strictly later date replaces the current choice and deletes the previously
            // chosen file. With files A older than B, the order A then B deletes A, while B then A
            // keeps A on disk. B is returned in both cases, and on equal dates the first one
            // listed wins.
            if (null == latest || latest.before (stacksDate)) {

              latest = stacksDate;

              if (null != latestFile) {

                String path = latestFile.getAbsolutePath ();
                if (latestFile.delete ()) Logger.info ("Deleted old certificate stack '" + path + "'.");
                latestFile = null;
              }

              latestFile = files[i];
              latestBytes = stack.getContent ();
            }

          }
          catch (Exception x) {

            Logger.error ("Certificate stack " + files[i].getAbsolutePath () + " is corrupt: " + x.toString ());

            if (files[i].delete ()) Logger.info ("Deleted corrupt certificate stack '" + files[i] + "'.");

            if (beInteractive) {

              Window parent = getParentWindow ();
              var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), ErrorCatalog.message (10260008));

              errDialog.setVisible (true);
            }

          }
        }

        // Stacks signed at or before the release date are ignored, so the caller keeps its current
        // parameters.
        if (null != latest && VersionInfo.releaseDate.before (latest)) {

          Logger.info ("Using certificate stack '" + latestFile.getAbsolutePath () + "'.");
          certStackDate = latest;

          return latestBytes;
        }
      }
    }

    return null;
  }

  /**
   * Accepts the bytes only after three checks in this order: the PKCS#7 signature of signer 0
   * verifies, SignerVerifier.isAuthorized accepts the signer certificate, and that certificate
   * validates, at the signing time, against the trusted certificates plus those carried in the
   * PKCS#7. Any failure throws. The result holds the signing time, or the current time when none
   * is present, together with the signed content.
   */
  private final CertStack parseCertStack (byte[] certStackPkcs7Bytes) throws IOException, ParseException, SamlException, ServiceException
  {

    AtsSignedData pkcs7 = new AtsSignedData (certStackPkcs7Bytes);
    byte[] certStackBytes = pkcs7.getContentBytes ();
    X509Cert signCert = pkcs7.getSignerCertificate (0);

    if (!pkcs7.verifySignature (0, null, null, null, null, null,
      true, null))
    {

      throw new ServiceException (-1, "Signature mismatch");
    }

    String signerDn = signCert.getSubject ().getName ();

    // is this cert signed by WelroRen?
    if (!SignerVerifier.isAuthorized (signCert)) {

      throw new ServiceException (-1, "Certificate stack was not signed by an authorized WelroRen employee.");
    }

    List certPath = new ArrayList<> ();
    List crls = new ArrayList<> ();

    Date stackDate = pkcs7.getSigningTime (0);

    if (null == stackDate) {

      stackDate = new Date ();
    }

    // the signer's certificate has to be valid against the trusted certificates plus those in the PKCS7
    if (1 != prepareCertStore (pkcs7.getCertificates (0)).validate (signCert,
      stackDate, certPath, crls, true, true, false, false))
    {

      throw new ServiceException (-1, "Certificate stacks signature certificate invalid");
    }

    Logger.info ("Certificate stack was signed by " + signerDn + " at " + stackDate);

    return new CertStack (stackDate, certStackBytes);
  }

  /**
   * findLatestCertStack returns bytes only after parseCertStack has called prepareCertStore, which
   * creates certLoader, so certLoader is set whenever it is used here. A new stack replaces both
   * the parameters and the validator, dropping any certificates added to the old validator.
   */
  public void loadCertStack (boolean interactive)
  {

    byte[] certStack = findLatestCertStack (interactive);

    if (null != certStack) {

      certStackHolder = certLoader.loadParams (certStack, "cert stack");

      certStore = new ChainValidator (certStackHolder);
    }

    return;
  }

  @Override
  public boolean isCertStackAvailable ()
  {
    return settings ().isCertStackAvailable ();
  }

  /**
   * Returns true only when a newer stack was downloaded, written to the config directory and
   * reloaded. It stops early after an earlier conclusive check, when updates are disabled or when
   * the user declines. The server first names its current stack file, and the stack itself is
   * fetched only if that name is well formed and its date part is later. Every failure shows an
   * error dialog and returns false.
   */
  @Override
  public boolean downloadCertStack ()
  {

    if (certStackChecked) { return false; }

    if (!settings ().isCertStackUpdateEnabled ()) { return false; }

    Window parent = getParentWindow ();

    if (settings ().isAskBeforeCertStackDownload ()) {

      final var askForDownloadDlg =
        dialogs ().createConfirmDialog (parent, translate (10260000), translate (10260001));

      askForDownloadDlg.setVisible (true);
      if (!askForDownloadDlg.isConfirmed ()) {

        Logger.info ("Used denied to download a certificate stack.");
        return false;
      }
    }

    String certStackName = null;
    byte[] certStackBytes = null;

    boolean isJdk = settings ().isUseJdkUrlConnection ();
    // Redirects are not followed for either request.
    boolean followRedirect = false;

    {

      String url = settings ().getCertStackNameUrl ();
      try {

        final var re = HttpRequest.request (url, "GET", null, null, null, false, isJdk, httpConfig (), HTTP_TIMEOUT, HTTP_TIMEOUT, trustManager (), followRedirect);

        certStackName = null == re ? null : new String (re.getBody (), StandardCharsets.UTF_8).trim ();

        if (null == certStackName) { throw new IOException ("No cert stack name data has been received."); }

        Logger.info ("Signed certificate stack " + certStackName + " available from WelroRen's webserver.");
      }
      catch (Exception x) {

        Logger.error ("Could not read signed certificate stack name from " + url + ": " + x);

        String mess = null == x.getMessage () ? "" + x : x.getMessage ();
        var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), ErrorCatalog.formatMessage (10260006, mess));

        errDialog.setVisible (true);
        return false;
      }
    }

    // The name becomes a file name in the config directory, so only names with the expected prefix
    // and the .pkcs7 suffix are accepted.
    if (!certStackName.startsWith ("SecSigner-TrustedCerts-") ||
      !certStackName.toLowerCase ().endsWith (".pkcs7"))
    {

      Logger.error ("Certificate stack name '" + certStackName + "' does not start with '" + "SecSigner-TrustedCerts-" + "' and/or does not end with '.pkcs7'.");

      var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), ErrorCatalog.message (10260007));

      errDialog.setVisible (true);
      return false;
    }

    // Both sides are zero-padded yyyy-MM-dd text, so string order matches date order. The download
    // goes ahead only when the part of the base name after the prefix sorts after the current
    // stack's date; an equal date counts as nothing newer.
    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
    String oldDateStr = dateFormat.format (null == certStackDate ? VersionInfo.releaseDate : certStackDate);
    String loadedDateStr = FileNameUtils.baseName (certStackName).substring ("SecSigner-TrustedCerts-".length ());
    if (oldDateStr.compareTo (loadedDateStr) >= 0) {

      certStackChecked = true;

      Logger.info ("There is no more recent certificate stack available from WelroRen's web site.");

      var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), translate (10260002));

      errDialog.setVisible (true);
      return false;
    }

    {

      String url = settings ().getCertStackUrl ();
      try {

        final var re = HttpRequest.request (url, "GET", null, null, null, false, isJdk, httpConfig (), HTTP_TIMEOUT, HTTP_TIMEOUT, trustManager (), followRedirect);

        certStackBytes = null == re ? null : re.getBody ();

        if (null == certStackBytes) { throw new IOException ("No certificate stack data has been received."); }

        Logger.info ("Signed certificate stack with " + certStackBytes.length + " bytes has been read from WelroRen's webserver.");
      }
      catch (Exception x) {

        Logger.error ("Could not read signed certificate stack from " + url + ": " + x);

        String[] args = new String[2];
        args[0] = url;
        args[1] = null == x.getMessage () ? "" + x : x.getMessage ();
        var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), ErrorCatalog.formatMessageArgs (10260003, args));

        errDialog.setVisible (true);
        return false;
      }
    }
    // Marked before writing, so a later write failure still blocks further downloads for the life
    // of this object.
    certStackChecked = true;

    try {

      String configDir = getConfigDir ();

      if (null == configDir) { throw new IOException ("No config dir given."); }

      File configDirFile = new File (configDir);

      if (!configDirFile.exists () || !configDirFile.isDirectory ()) {

        throw new IOException ("Config dir " + configDir + " is not a directory.");
      }

      File stackFile = new File (configDirFile, certStackName);

      FileUtil.writeBytes (stackFile, certStackBytes);
      // Reloading picks the newest valid stack in the directory, which is the file just written if
      // it verifies and postdates the release; corrupt files raise dialogs because this call is
      // interactive.
      loadCertStack (true);

      if (settings ().isShowCertStackSavedMessage ()) {

        var infoDialog =
          dialogs ().createMessageDialog (parent, translate (10260000),
            ErrorCatalog.formatMessage (10260004, stackFile.getAbsolutePath ()));

        infoDialog.setVisible (true);
      }

      return true;

    }
    catch (Exception x) {

      Logger.error ("Could not write signed certificate stack to config dir: " + x);

      String mess = null == x.getMessage () ? "" + x : x.getMessage ();
      var errDialog = dialogs ().createMessageDialog (parent, translate (10260000), ErrorCatalog.formatMessage (10260005, mess));

      errDialog.setVisible (true);
    }

    return false;
  }

  /*
   *  Property helpers
   */
  public static SecSignerConstants.ConfigSelection readConfigSelection ()
  {

    // A missing marker file means config A. Otherwise the first byte decides: 'C' selects C, and
    // anything else, including an empty file where read returns -1, selects B, as does a read
    // error.
    File configFile = new File (configRoot (), "SecSignerUseConfigB");

    if (!configFile.exists ()) {

      return SecSignerConstants.ConfigSelection.CONFIG_A;
    }
    else {

      try {

        FileInputStream fis = new FileInputStream (configFile);
        int read = fis.read ();
        fis.close ();

        return read == 'C' ? SecSignerConstants.ConfigSelection.CONFIG_C : SecSignerConstants.ConfigSelection.CONFIG_B;
      }
      catch (Exception e) {

        Logger.error ("Could not read the content of " + configFile.getAbsolutePath () + ": " + e.getMessage () + ". " +
          "Therefore assuming that config B was selected.");
        return SecSignerConstants.ConfigSelection.CONFIG_B;
      }
    }
  }

  /**
   * Mirrors readConfigSelection: A deletes the marker file, and B and C each write their letter as
   * the file's single byte.
   */
  public static void writeConfigSelection (SecSignerConstants.ConfigSelection val) throws IOException, FileNotFoundException
  {

    File configFile = new File (configRoot (), "SecSignerUseConfigB");

    switch (val) {

      case CONFIG_A: {

        configFile.delete ();
        break;
      }

      case CONFIG_B: {

        FileOutputStream fos = new FileOutputStream (configFile);
        fos.write ('B');
        fos.close ();
        break;
      }

      case CONFIG_C: {

        FileOutputStream fos = new FileOutputStream (configFile);
        fos.write ('C');
        fos.close ();
        break;
      }

      default:

        // Reached only for a value without a case above.
        throw new IOException ("Illegal SecSigner config selection: " + val);
    }
  }

  /**
   * Formats the release date, not the current date, as yyyy-MM-dd.
   */
  public static final String todayDateString ()
  {
    return new SimpleDateFormat ("yyyy-MM-dd").format (VersionInfo.releaseDate);
  }


  /**
   * Wait dialog from the latest showProgress call; each call replaces it.
   */
  private ConfirmDialog ready0;

  @Override
  public void showProgress (String mess)
  {

    // The dialog is created on the calling thread but shown through invokeLater, so it appears on
    // the event thread after events already queued.
    ready0 = dialogs ().createWaitDialog (getParentWindow (), mess);

    SwingUtilities.invokeLater (() -> {

      ready0.setVisible (true);
    });
  }

  @Override
  public void hideProgress ()
  {

    // after the queued setVisible (true) of showProgress, so the wait dialog does not stay open
    final var shown = ready0;
    // Copying the field first means that a showProgress call running before this task cannot make
    // it hide the newer dialog.
    SwingUtilities.invokeLater (() -> shown.setVisible (false));

    return;
  }

  @Override
  public byte[] sign (
    byte[] digestValue, byte[] digestInfo, HashAlgorithm hashAlgorithm,
    boolean keyEncrypt, boolean createSID) throws ServiceException
  {

    // Only digestInfo and createSID reach the engine; the raw digest, the hash algorithm and
    // keyEncrypt are not passed on.
    return signer.sign (digestInfo, createSID);
  }

  @Override
  public X509Cert[] getSignerCertificates () throws CertificateException2
  {
    return new X509Cert[] { signer.getSignCert () };
  }

  @Override
  public boolean isEcc () throws ServiceException
  {
    try {

      // ECC is detected when the signing certificate's public key algorithm name is exactly "EC";
      // certificate errors are rethrown as ServiceException.
      return "EC".equals (signer.getSignCert ().getPublicKey ().getAlgorithm ());
    }
    catch (CertificateException2 x) {

      throw new ServiceException (x.getMessage (), x);
    }
  }

  @Override
  public boolean isQualified () throws CertificateException2
  {
    // A certificate counts as qualified when getQcStatements returns anything non-null.
    return null != signer.getSignCert ().getQcStatements ();
  }

  // helper class to bundle the signing date and the signed content
  private class CertStack
  {
    Date date;
    byte[] content;

    CertStack (Date d, byte[] o)
    {
      date = d;
      content = o;
    }

    final Date getDate ()
    {
      return date;
    }

    final byte[] getContent ()
    {
      return content;
    }

  }


  private SettingsProvider settingsProvider;

  public SettingsProvider getSettingsProvider ()
  {
    return settingsProvider;
  }

  private PropertyUtil userSettings;

  public PropertyUtil getUserSettings ()
  {

    // Loads SecSignerUser.properties from the config directory on the first call and caches it. A
    // missing file leaves an empty set, and other read errors are only logged, keeping whatever
    // was loaded.
    if (null == userSettings) {

      userSettings = new PropertyUtil ();

      String userSettingsFileName = getConfigDir () + File.separator + "SecSignerUser.properties";

      try {

        FileReader r = new FileReader (userSettingsFileName);

        userSettings.load (r);

        Logger.info ("Loading the user settings from " + userSettingsFileName);

        r.close ();

      }
      catch (FileNotFoundException x) {

        Logger.info ("No user settings file found yet: " + x.getMessage ());
      }
      catch (IOException x) {

        Logger.error (x, "IOError when reading the user settings file.");
      }

    }

    return userSettings;
  }

  /**
   * Writes the cached settings, loading them first if needed, and creates the config directory
   * when absent. It then drops the cache so the next getUserSettings reads the file again; write
   * errors are only logged.
   */
  public void saveUserSettings ()
  {

    PropertyUtil userSettings = getUserSettings ();
    String userSettingsFileName = getConfigDir () + File.separator + "SecSignerUser.properties";

    try {

      File file = new File (getConfigDir ());
      file.mkdirs ();

      FileWriter w = new FileWriter (userSettingsFileName);

      userSettings.store (w, "WelroRen SecSigner user's settings.");

      w.close ();

      Logger.info ("User settings written to " + userSettingsFileName);
    }
    catch (Exception x) {

      Logger.error (x, "Could not write the user settings to " + userSettingsFileName);
    }

    this.userSettings = null;
  }


}
