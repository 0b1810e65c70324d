package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * Sends requests to SecPKI, using the proxies and credentials configured in the property file.
 */
public class PropertyFileSecPkiClient extends AbstractSecPkiClient implements KeyDecryptor, ProxyProvider {
  private SoftKeySigner backend;

  public PropertyFileSecPkiClient(SecPkiApiOptions options, ImageResources configSource, TrustStoreProvider trustStore) {
    super(options, configSource, trustStore);
  }

  /**
   * @return the configured proxies.
   */
  @Override
  public TCPHostPort[] getProxies(String realm) { return hostPorts; }

  /**
   * @param host the proxy host from the property file.
   * @return the credentials read from the property file.
   */
  @Override
  public String[] getCredentials(TCPHostPort host, String realm) {
    String[] credentials = null == proxyCredentials ? null : proxyCredentials.get(host);
    if (null == credentials || null == credentials[0]) {
      Logger.logWarning("HTTP proxy asks for name and password, but none are defined in property file.");
    }
    return credentials;
  }

  @Override
  public void clearCredentials(TCPHostPort host, String realm) throws ServiceException {
    throw new ServiceException(422, "No or wrong password for proxy configured.");
  }

  @Override
  public byte[] loadFile(String soCaPath) throws IOException {
    File soCaFile;
    if (null != baseDirectory) {
      soCaFile = new File(new File(baseDirectory), soCaPath);
    }
    else soCaFile = new File(soCaPath);
    if (soCaFile.exists()) {
      return FileUtil.readBytes(soCaPath); // relative to the current working directory
    }
    return FileUtil.readResource(soCaPath, null);
  }

  public byte[] signData(byte[] preSignedData, byte[] dtbs, HashAlgorithm hashAlgorithm, boolean smimeSigning,
                         boolean limitToRootPosition) throws ServiceException {
    return backend.sign(preSignedData, dtbs, hashAlgorithm, smimeSigning);
  }

  /**
   * Signs the hash with PKCS#1 v1.5 padding; the key makes the DigestInfo of the hash itself.
   */
  @Override
  public byte[] sign(byte[] hash, byte[] digestInfo, HashAlgorithm hashAlgorithm, boolean paddingCheck,
                     boolean createSignerId) throws ServiceException {
    return signData(null, hash, hashAlgorithm, false, false);
  }

  @Override
  public boolean isEcc() {
    return "EC".equals(backend.getPrivateKey().getAlgorithm());
  }

  /**
   * @return the certificate of the key first, then its chain.
   */
  public X509Cert[] getCertificates() {
    return backend.getAuthCerts();
  }

  /**
   * @return whether the certificate of the key comes with its chain.
   */
  public boolean hasCertificateChain() {
    return getCertificates().length > 1;
  }

  @Override
  protected int limitTlsVersion(int tlsVersion) { return tlsVersion; }

  private TCPHostPort[] hostPorts;
  private Hashtable<TCPHostPort, String[]> proxyCredentials;
  private String baseDirectory;
}
