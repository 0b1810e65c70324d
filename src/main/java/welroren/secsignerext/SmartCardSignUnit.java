package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.secsignersigg.SmartCardInsertionCertListener;

/**
 * Represents a smart card sign unit whose SecPKI data is accessed through a
 * {@link SignUnitSecPKIConnector}.
 */
class SmartCardSignUnit extends SignUnit {
  
  /**
   * Accesses the SecPKI database for this sign unit.
   */
  protected SignUnitSecPKIConnector connector;
  
  /**
   * Creates the sign unit.
   * @param  name        The sign unit's name.
   * @param  cardId      The ID of the sign card.
   * @param  orgId       The organization of the sign unit.
   * @param  tokenId     The TokenID of the smart card.
   * @param  keyInfo     The settings of the sign unit.
   * @param  keyChecked  Whether the key has been checked.
   * @param  pinMinLength  The minimum PIN length.
   * @param  pinMinRetries The minimum number of PIN retries.
   * @param  active      Set to true if this sign unit shall be used for
   *                     signatures.
   * @param  userIdLocked Whether the UserID is locked.
   * @param  padesSigning Whether PAdES signatures are supported.
   * @param  decryption  Whether decryption is supported.
   * @param  enableReusableVerification Whether reusable verification is enabled.
   * @param  enterEncPwForCard Whether an encryption password is entered for the card.
   * @param  certPolicy  The certificate policy.
   * @param  opts        Specific data for card access.
   * @param  cardReaderConfig The card reader configuration.
   * @param  features    The supported features of the sign unit.
   * @param  insertionCertListener The listener for card insertions.
   * @param  sessionConfig The session configuration.
   * @param  conn        A database connection.
   * @throws CertificateException2 in case of a failure
   */
  protected SmartCardSignUnit(String name, long cardId, long orgId, String tokenId, 
      SignUnitSettings keyInfo, boolean keyChecked, int pinMinLength, int pinMinRetries,
      boolean active, boolean userIdLocked, boolean padesSigning, boolean decryption, 
      boolean enableReusableVerification, boolean enterEncPwForCard,
      CertPolicy certPolicy, SignCardOptions opts, CardReaderConfig cardReaderConfig, 
      SignUnitFeature[] features, SmartCardInsertionCertListener insertionCertListener,
      SessionConfig sessionConfig,
      Connection conn) throws CertificateException2 {
    // The connector is created after super() because it needs this unit, and initialize() runs
    // only once the connector exists.
    super(null, name, true, cardId, orgId, tokenId, (String) null, (Long) null, keyInfo, keyChecked,
          pinMinLength, pinMinRetries, active, userIdLocked, padesSigning, decryption,
          enableReusableVerification, false, enterEncPwForCard, certPolicy, opts,
          cardReaderConfig, sessionConfig, null, null, features, insertionCertListener, null, null);
    // The connector looks up the organization and throws CertificateException2 if none is found,
    // so construction fails as well.
    connector = new SignUnitSecPKIConnector(this, conn);
    initialize();
  }
  
  /**
   * Creates a sign unit from an encrypted soft key.
   * 
   * @param  encryptedSMS The encrypted key data.
   * @param  certChain    The certificate chain.
   * @param  name         The name of the key signer.
   * @param  smsPW        The password of the key data.
   * @param  password     The password passed to the key signer.
   * @param  orgId        The organization of the sign unit.
   * @param  selNum       A serial number used for sorting.
   * @param  serial       The name of the key.
   * @param  smsAlias     The alias of the key.
   * @param  keyId        The ID of the key.
   * @param  useSoftKey   If true, this sign unit can create signatures.
   * @param  certCheck    Whether the certificate is checked.
   * @param  userLocked   Whether the user is locked.
   * @param  sessionConfig The session configuration.
   * @param  conn         A database connection.
   * @throws CertificateException2 in case of a failure
   * @throws ServiceException in case of a service failure
   */
  protected SmartCardSignUnit(byte[] encryptedSMS, byte[] certChain, String name, String smsPW,
      String password, long orgId, long selNum, String serial, String smsAlias, Long keyId,
      boolean useSoftKey, boolean certCheck, boolean userLocked, SessionConfig sessionConfig,
      Connection conn)
      throws CertificateException2, ServiceException {
    super(orgId, selNum, serial, smsAlias, keyId, useSoftKey, certCheck, userLocked, true, sessionConfig);
    // Created before the key data is loaded, so an unknown organization fails before the key is
    // decrypted.
    connector = new SignUnitSecPKIConnector(this, conn);

    NamedSignUnit smsSignUnit = new NamedSignUnit(smsAlias, keyId, encryptedSMS, certChain,
        name, smsPW, password, false);
    // keyStore is taken from the temporary signer before initFromSigner runs.
    keyStore = smsSignUnit.getKeyStore();
    try {
      initFromSigner(smsSignUnit, null, conn);
    } catch (PropertyVetoException e) {
      // A null listener is passed, so a veto is treated as an illegal state rather than a checked
      // error.
      throw new IllegalStateException("Null listener vetoed: " + e.getMessage(), e);
    }

    // The unit is renamed after its certificate subject, replacing the name given to super().
    setName(getCertificate().getSubject().asString());
  }

  /**
   * Creates a sign unit without a card.
   * 
   * @param selNum     A serial number used for sorting.
   * @param serial     The name of the key.
   * @param keyChecked Whether the key has been checked.
   * @param started    Whether the sign unit has been started.
   * @param padesSigning Whether PAdES signatures are supported.
   * @param sessionConfig The session configuration.
   * @param conn       A database connection.
   * @throws CertificateException2 in case of a failure
   */
  protected SmartCardSignUnit(long selNum, String serial, boolean keyChecked, boolean started, boolean padesSigning, SessionConfig sessionConfig, Connection conn) throws CertificateException2 {
    // selNum is passed for both of the first two parameters.
    super(selNum, selNum, serial, (String) null, (Long) null, keyChecked, started, padesSigning, true, sessionConfig);
    connector = new SignUnitSecPKIConnector(this, conn);
  }

  @Override
  public byte[] sign(byte[] inFile, byte[] hash, HashAlgorithm alg, boolean usePSS, 
      boolean includeHashAlgInSig, String filename, boolean supportBatchSign) throws CertificateException2 {
    // An HSM key alias or key spec takes precedence over the card. Only inFile is passed to the
    // HSM, and hash, alg and the PSS flag are not used for it.
    String keyAlias = getHsmKeyName();
    Long keySpec = getHsmKeySpec();
    if (keyAlias != null || keySpec != null) {
      Logger.logSevere("Using the HSM key '" + keyAlias + "', key spec = " + keySpec + " to sign the hash.");
      // With HSM settings present a key spec is rejected and only the key alias is used; without
      // them both alias and spec are passed on.
      if (null != connector.getConfig().getHsmSettings()) {
        if (null != keySpec) {
          throw new CertificateException2(false, "Cannot sign hash with HSM: The key spec parameter is for Utimaco only. Use the key alias parameter with a Thales Luna HSM.");
        }
        return LunaSigner.getInstance().sign(keyAlias, inFile);
      } else {
        return UtimacoSigner.getInstance().sign(keyAlias, keySpec, inFile);
      }
    }
    return super.sign(inFile, hash, alg, usePSS, includeHashAlgInSig, filename, supportBatchSign);
  }
  
  @Override
  protected boolean isUserIdLocked(Connection conn) throws CertificateException2 {
    X509Cert cert = getCertificate();
    return connector.isUserIdLocked(cert, conn);
  }

  @Override
  protected CertificateCheckResult checkCertificate(AbstractCertificate cert, boolean active, Connection conn) throws CertificateException2 {
    return connector.checkCertificate(cert, active, conn);
  }
  
  @Override
  public ChainValidator getCertChainValidator(Long userId, Connection conn) {
    return connector.getCertChainValidator(userId, conn);
  }
  @Override
  public OcspValidator getOcspValidator(Connection conn) {
    return connector.getOcspValidator(conn);
  }
  
  @Override
  protected long[] storeFileSignatureHash(byte[] inSigHash, byte[] sigHash, byte[][] invisibleSigHashes, byte[] archiveSigHash, boolean useTimestamp, boolean setHashInRelatedTable, Connection conn) throws ServiceException {
    return connector.storeFileSignatureHash(inSigHash, sigHash, invisibleSigHashes, archiveSigHash, useTimestamp, setHashInRelatedTable, conn);
  }
  
  @Override
  protected void storeSignature(byte[] fileSig, byte[] signedFile, long[] signatureHashIds, String location, Connection conn) throws ServiceException {
    connector.storeSignature(fileSig, signedFile, signatureHashIds, location, conn);
  }
  
  @Override
  protected void clearState() {
    super.clearState();
  }
  
  @Override
  public boolean isSuitableForRequest(Long signUnitId, Long userId, Long userGroup, Boolean onCard, boolean ignoreCertStatus, Connection conn) {
    // Check availability and validity of the sign unit.
    if (!super.isSuitableForRequest(signUnitId, userId, userGroup, onCard, ignoreCertStatus, conn)) {
      return false;
    }
    
    // Check the ID of the sign unit.
    if (null != signUnitId) {
      if (getId() != signUnitId) {
        Logger.logTrace(this + " is not suitable for the signature request," +
              " since it does not have the required ID " + signUnitId + ".");
        return false;
      } else {
        Logger.logSevere(this + " is suitable for the signature request," + 
              " since it has the ID " + getSerialId());
      }
    }

    try {
      X509Cert cert = getCertificate();
      // A null onCard accepts the certificate either on or off the card.
      if (null != onCard && onCard.booleanValue() != cert.isOnCard()) {
        return false;
      }
      if (!ignoreCertStatus && !cert.isUsable()) {
        return false;
      }
      // The user and group check comes last because it may need the database.
      return connector.isSuitableForRequest(cert, userId, userGroup, conn);
    } catch (CertificateException2 e) {
      // No certificate: keyless card
      Logger.logSevere(this + " is not suitable for this request, because it does not have a card.");
      return false;
    }
  }
  
  @Override
  public int getEstimatedSignatureSize(X509Cert cert, X509Cert[] chainedCerts, CertFilter[] filters, Long padesFilterId, Connection conn) throws ServiceException {
    // Only padesFilterId is used, and it is passed as the ID for the workflow configuration
    // lookup.
    return connector.getEstimatedSignatureSize(padesFilterId, conn);
  }

  @Override
  public void smartCardInserted(SignCard signCard, CardEventListener eventListener, Connection conn) throws PropertyVetoException, ServiceException {
    // The base class handles the insertion first, and UserID creation follows.
    super.smartCardInserted(signCard, eventListener, conn);
    connector.smartCardInserted(signCard, eventListener, conn);
  }
  
  /**
   * Binds the database connection of the request to the service locator.
   */
  @Override
  protected void prepareRequest(@NotNull SignatureRequest signatureRequest) {
    // Without a connection the locator is left unchanged. With one, it is reset first so no
    // earlier binding remains.
    if(signatureRequest.getConnection() != null) {
      ServiceLocator.getInstance().reset();
      ServiceLocator.getInstance().register(Connection.class, signatureRequest.getConnection());
    }
  }

}
