package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SecSignature;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;

/**
 * The SecPKI data access of a {@link SignUnit}. This class contains the DAO and
 * BL methods of a sign unit that access the SecPKI database.
 */
class SignUnitSecPKIConnector {

  
  /**
   * The global request context. 
   */
  private RequestContext context;
  /**
   * Stores the signature hashes in the signature archive.
   */
  private ArchiveHashStore signatureArchive;

  /**
   * Stores the signatures in the database.
   */
  private SecPkiSigningClient signatureStore;

  /**
   * Reads the status of UserIDs.
   */
  private UserStatusService userDao;

  /**
   * The organization of this SecSign Extension.
   */
  private Long orgId;
  /**
   * The sign unit.
   */
  private SignUnit signUnit;
  
  /**
   * A cache of the UserIDs found for certificates.
   */
  private HashMap<AbstractCertificate, Long[]> userIdCache = new HashMap<AbstractCertificate, Long[]>();

  /**
   * Creates the connector for a sign unit.
   * @param signUnit      A SignUnit of the SecSign Extension.
   * @param conn          An open connection to the database.
   * @throws CertificateException2 if the organization cannot be found.
   */
  protected SignUnitSecPKIConnector(SignUnit signUnit, Connection conn) throws CertificateException2 {
    // The connector keeps this reference and uses it in every log and exception message as the
    // name of the sign unit.
    this.signUnit = signUnit;
    context = RequestContext.current();

    // These three helpers are built from the request context read just above, so they must be
    // created after it.
    signatureStore = new SecPkiSigningClient(context, null);
    userDao = new UserStatusService(context, null);
    signatureArchive = new ArchiveHashStore(context, null);
    // A null short name is accepted here; findOrgId then falls back to the first organization in
    // the database.
    String orgShortName = context.getServerConfig().getOrgShortName();
    orgId = findOrgId(orgShortName, conn);
    // findOrgId logs lookup errors and returns null, so a missing organization and a failed lookup
    // both end here as CertificateException2.
    if (null == orgId) {
      throw new CertificateException2(false,
          (null == orgShortName) ? "No org in database" : "'welroren.keys.orgshortname' in the properties file has the value '" + orgShortName + "'. An organization with this name does not exist.");
    }
  }

  /**
   * Finds the ID of an organization for key handling.
   * @param orgShortName The short name of the organization as specified in 
   *                     "welroren.keys.orgshortname".
   * @param conn         A database connection.
   * @return The organization's ID if it exists, or the ID of the first organization
   *         in the database if no short name is given. Null in case of an error.
   */
  private final Long findOrgId(String orgShortName, Connection conn) {
    Long orgId = null;
    // Any exception is logged and turned into a null result, so the caller decides how to fail.
    try {
      if (null == orgShortName) {
        // Without a short name the first organization is used, and the severe log makes this
        // fallback visible.
        orgId = context.getFirstOrgId(conn);
        Logger.logSevere("No org short name specified in 'welroren.keys.orgshortname' in the properties file. Using first org from database.");
      } else {
        orgId = context.getOrgIdByShortName(orgShortName, conn);
      }
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Cannot get organization for SignUnitSecPKIConnector from database");
    }
    return orgId;
  }

  /**
   * Checks the certificate of a sign unit. The certificate is validated and the
   * status of the UserIDs associated with it is checked. A revoked UserID
   * prevents the use of the certificate for signatures.
   * 
   * @param cert
   *          The certificate to check.
   * @param active
   *          false if the sign unit is inactive.
   * @param conn
   *          A database connection, or null to open a new one.
   * @return The result of the check with the status code, the validation time
   *         and the encoded certificate.
   * @throws CertificateException2
   *           if the check fails with an unexpected error.
   */
  protected CertificateCheckResult checkCertificate(AbstractCertificate cert, boolean active, Connection conn) throws CertificateException2 {
    // validTime starts as the end of the certificate's validity. It is replaced below when a
    // revocation date or a validity date is reported.
    Date validTime = cert.getNotAfter();
    byte[] revCert = null;
    byte[] certBytes = cert.getEncoded();
    String certName = "SN=" + cert.getSerialNumber();
    // Only an X509Cert has a subject name here. Any other AbstractCertificate is treated as a CA
    // certificate and named by serial number and issuer only.
    boolean isCa = true;
    if (cert instanceof X509Cert) {
      isCa = false;
      certName = certName + ", subject=" + ((X509Cert) cert).getSubject().asString();
    }
    certName = certName + ", issuer=" + cert.getIssuer().asString();
    // 0: the validation did not report an error, the status is determined afterwards.
    int rc = 0;
    Connection openedConn = null;

    // Check validity of signature certificate
    CertificateValidator certVal = new CertificateValidator(cert);
    try {
      certVal.setOnlineCheck(false);
      Integer type = null;
      // An inactive sign unit is validated with type 4, and an active one passes null.
      if (!active) {
        type = 4;
      }

      // Without a caller connection one is opened here and this method owns it. Only openedConn is
      // committed, rolled back and released, never the caller's connection.
      if (null == conn) {
        openedConn = context.getDatabaseOperations().openConnection();
      }
      Connection validationConn = (null == conn) ? openedConn : conn;
      // The validation connection is bound to the service locator before the lookup and validation
      // below run.
      ServiceLocator.getInstance().register(Connection.class, validationConn);

      // User IDs are read before validation. A certificate that is not an X509Cert yields null,
      // and the status loop below is then skipped.
      Long[] userIds = findUserIdsForCertificate(cert, null, validationConn);

      // Online checking was switched off above. The findings of this validation are read from
      // certVal after the try block.
      context.getDsmsService(validationConn).validateCertificate(certVal, false, type, null, orgId, validationConn);

      // Check the status of each user ID that has been found for the
      // certificate. A revoked UserID prevents further creation of
      // signatures.
      if (null != userIds) {
        for (Long id : userIds) {
          // A user status type of 2 aborts the check with a ServiceException, which the catch
          // below handles.
          if (UserStatus.LOCKED == userDao.getUserStatus(validationConn, id).getUserStatusTypeId().intValue()) {
            throw new ServiceException("Certificate of " + signUnit + ", issuer=" + cert.getIssuer().asString() + ", SN=" + cert.getSerialNumber()
                + " cannot be used for signature, because the associated userID " + id + " was revoked.");
          }
        }
      }
      // Only a connection opened here is committed; a caller's connection is left for the caller
      // to commit.
      if (null != openedConn) {
        openedConn.commit();
      }
    } catch (ServiceException e) {
      Logger.logWarning("Validity check of certificate for " + signUnit + " failed: " + e);

      if (null != openedConn) {
        try {
          Logger.logError("Rollback checkCertificate due to: " + e.getMessage());
          context.getDatabaseOperations().rollback(openedConn, e);
        } catch (SQLException e2) {
          Logger.logStackTraceWithMessage(e2, "Rollback checkCertificate failed");
        }
      }

      // Known error codes become a result code instead of an exception: 304 and 325 give 1, 308
      // gives 3 and 319 gives 2. Any other code is rethrown. A non-zero rc skips the evaluation of
      // validity and revocation infos below.
      switch (e.getErrorCode()) {
      case 304:
      case 325:
        rc = 1;
        break;
      case 308:
        rc = 3;
        break;
      case 319:
        rc = 2;
        break;
      default:
        throw new CertificateException2(e.getErrorCode(), false, e.getMessage(), e);
      }
    } catch (Exception e) {
      // Any other failure, including SQL and runtime errors, is reported with error code 304.
      if (null != openedConn) {
        try {
          Logger.logError("Rollback checkCertificate due to: " + e.getMessage());
          context.getDatabaseOperations().rollback(openedConn, e);
        } catch (SQLException e2) {
          Logger.logStackTraceWithMessage(e2, "Rollback checkCertificate failed");
        }
      }
      throw new CertificateException2(304, false, e.getMessage(), e);
    } finally {
      // Runs after both commit and rollback, but releases only a connection opened here.
      if (null != openedConn) {
        try {
          context.getDatabaseOperations().releaseConnection(openedConn);
        } catch (Exception e) {
          Logger.logStackTraceWithMessage(e, "Cannot close DB connection after validating certificate for signature card in " + signUnit);
        }
      }
    }

    // rc is still 0 only when validation threw nothing. 7 remains the result when neither kind of
    // info is present, or when the revocation status is neither 0 nor 1.
    if (rc == 0) {
      rc = 7;
      
      ValidityInfo[] valInfo = certVal.getValidityInfos();

      RevocationInfo[] revInfo = certVal.getRevocationInfos();
      if (revInfo != null && revInfo.length > 0) {
        // Only the first revocation info is used. Its certificate bytes are returned even when its
        // status leaves rc at 7.
        RevocationInfo firstRlv = revInfo[0];
        revCert = firstRlv.getCertBytes();

        // The status of the first revocation info decides the result.
        switch (firstRlv.getStatus()) {
        case 0:
          rc = 4;
          break;
        case 1:
          rc = 3;
          // With status 1, the revocation date replaces notAfter as validTime when it is present.
          Date revTime = firstRlv.getRevocationDate();
          if (null != revTime) {
            validTime = revTime;
          }
          break;
        default:
          break;
        }
      }
      // A validity info overrides the status from the revocation info.
      if (valInfo != null && valInfo.length > 0) {
        // Only the first validity info counts. With a date, rc becomes 5 and validTime becomes
        // that date; without one, rc becomes 6. Either way a 3 or 4 from the revocation info is
        // replaced, but revCert is kept.
        Date vt = valInfo[0].getValidityDate();
        if (vt != null) {
          validTime = vt;
          rc = 5;
        } else {
          rc = 6;
        }
      }
    }
    return new CertificateCheckResult(validTime, certBytes, revCert, certName, isCa, rc);
  }

  
  /**
   * Checks if a user ID associated with the signature certificate of this
   * sign unit is locked.
   * 
   * @param  cert  The signature certificate of the sign unit, may be null.
   * @param  conn  A database connection.
   * @return true, if the user is locked.
   * @throws CertificateException2 in case of a failure
   */
  public boolean isUserIdLocked(X509Cert cert, @NotNull Connection conn) throws CertificateException2 {
    // conn is required because user IDs and their statuses are read through it directly.
    Objects.requireNonNull(conn, "Database connection is null to check if the UserId of the sign unit is locked.");
    try {
      Long[] userIds = null;
      // A null certificate has no user IDs, so false is returned without a database access.
      if(cert != null) {
        // The cache is shared with checkCertificate and isSuitableForRequest. A null lookup result
        // is never cached, so the database is asked again on the next call.
        userIds = userIdCache.get(cert);
        if (null == userIds) {
          userIds = findUserIds(cert, null, conn);
        }
        if (null != userIds) {
          userIdCache.put(cert, userIds);
        }
      }
      if (null != userIds) {
        // If any locked user ID is associated with this sign unit, it is rendered useless.
        for (Long userId : userIds) {
          // Status type 2 counts as locked, and the first such user ID ends the check.
          if (UserStatus.LOCKED == userDao.getUserStatus(conn, userId).getUserStatusTypeId().intValue()) {
            Logger.logWarning("Certificate of " + signUnit + ", subject=" + cert.getIssuer().asString() + ", SN=" + cert.getSerialNumber() 
                + " cannot be used for signature, because the associated userID " + userId + " was locked.");
            return true;
          }
        }
      }
      Logger.logSevere("SignUnitSecPKIConnector.isCertsUserIDLocked() o");
      return false;
    } catch (Exception e) {
      Logger.logWarning("Lock-status check of certificate for " + signUnit + " failed: " + e);
      // Any failure is rethrown rather than read as "not locked", so false always means every user
      // ID was checked.
      throw new CertificateException2(false, e.getMessage(), e);
    }
  }

  
  /**
   * Stores the file hash for a signature.
   * @param fileHash The file hash.
   * @param signatureHash The signature hash.
   * @param invisibleSigHashes The associated hashes with invisible signatures to the first signature.
   * @param sigHash The archive hash of the signature.
   * @param useTimestamp true if this request used a signature server timestamp.
   * @param setHashInRelatedTable true, if the hashes shall be stored at all.
   * @param conn A database connection.
   * @return the IDs of the stored hashes, or null if nothing was stored.
   * @throws ServiceException if the hashes cannot be stored.
   */
  protected long[] storeFileSignatureHash(byte[] fileHash, byte[] signatureHash, byte[][] invisibleSigHashes, byte[] sigHash, boolean useTimestamp, boolean setHashInRelatedTable, Connection conn) throws ServiceException {
    long[] ids = null;
    // When false, nothing is written and null is returned, which storeSignature accepts as "no
    // hash ID".
    if (setHashInRelatedTable) {
      try {
        ids = signatureArchive.storeSignatures(fileHash, false, signatureHash, invisibleSigHashes, sigHash, false, orgId, useTimestamp, conn, true);
      } catch(Exception e) {
        throw new ServiceException("Could not store the file signature hash in the signature archive.", e);
      }
    }
    return ids;
  }

  /**
   * Adds the signature to the SecPKI server database.
   * 
   * @param fileSig         signature of a file to be saved.
   * @param signedFile      signed document to be saved.
   * @param signatureHashIds Identifies the hash code of the signature.
   * @param location        Location of the signature.
   * @param conn            A database connection.
   * @throws ServiceException in case of failure
   */
  protected void storeSignature(byte[] fileSig, byte[] signedFile, long[] signatureHashIds, String location, Connection conn) throws ServiceException {
    try {
      Logger.logSevere("Will store the sign unit's signature and the signed document in the database.");
      SecSignature sigObj = new SecSignature();
      
      // The format is detected from the signature bytes. PDF is tested first, so data accepted by
      // both tests is stored as PDF.
      boolean pdf = StringUtil.isPdf(fileSig);
      boolean xml = StringUtil.isXml(fileSig, null);
      if(pdf) {
        // For PDF and XML the signature field holds the signed document, so the separate document
        // is not stored.
        signedFile = null;
        Logger.logInfo("The signed PDF document will be stored in the signature field.");
      } else
      if(xml) {
        signedFile = null;
        Logger.logInfo("The signed XML document will be stored in the signature field.");
      }

      // Type pairs: PDF gives PDF_TYPE with signature type 9, XML gives XML_TYPE with 8, and
      // anything else gives DEFAULT_TYPE with 7.
      Integer typeId = SignatureTypes.DEFAULT_TYPE;
      int sigTypeId = 7;
      if ( pdf ) {
        typeId = SignatureTypes.PDF_TYPE;
        sigTypeId = 9;
      } else if (xml) {
        typeId = SignatureTypes.XML_TYPE;
        sigTypeId = 8;
      }

      sigObj.setDocument(signedFile);
      sigObj.setSignature(fileSig);
      sigObj.setSignatureTypeId(Long.valueOf(sigTypeId));
      sigObj.setTypeId(Long.valueOf(typeId));
      sigObj.setLocation(location);
      
      sigObj.setOrgId(orgId);
      // Only the first stored hash ID is linked. An empty array fails at index 0, and that failure
      // is wrapped as ServiceException.
      if (null != signatureHashIds) {
        sigObj.setSignatureHashId(Long.valueOf(signatureHashIds[0]));
      }
      signatureStore.saveSignature(sigObj, true, orgId, conn);

      // This commits the caller's connection, so everything written on it before this call is
      // committed too.
      conn.commit();
    } catch (Exception e) {
      throw new ServiceException("Could not store the sign unit's signature and document in the database.", e);
    }
  }

  
  /**
   * Gets the certificate chain validator.
   * @param userId The smart card's UserID.
   * @param conn An optional database connection.
   * @return The chain validator, or null if it cannot be created.
   */
  public ChainValidator getCertChainValidator(Long userId, Connection conn) {
    try {
      // Failures are logged and reported as null, so callers must handle a null validator.
      return context.getDsmsService(conn).getChainValidator(userId, conn);
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Could not get cert chain validator");
    }
    return null;
  }
  
  /**
   * Gets an OCSP validator.
   * @param conn optional open database connection
   * @return the validator, or null if it cannot be created.
   */
  public OcspValidator getOcspValidator(Connection conn) {
    OcspValidator ocspValidator = null;
    try {
      // Failures are logged as a warning only and give null.
      ocspValidator = context.getDsmsService(conn).getOcspValidator();
    } catch (Exception e) {
      Logger.logWarning("Could not get OCSP validator: " + e);
    }
    return ocspValidator;
  }

  /**
   * Checks if the user ID associated with the signature certificate of this
   * sign unit matches a given user ID or user group. If a user group is 
   * specified, this method checks if a sign unit is suitable for the 
   * signature request if any user ID of that group is contained in the smartcard. 
   * 
   * @param  signCert A signature certificate.
   * @param  userId A user ID or null, if a user group is specified instead.
   * @param  userGroup A user group or null, if a user ID is specified instead.
   * @param  conn     A database connection.
   * @return true,    if the user ID matches the request, or the request does
   *                  not contain a user ID, and false otherwise.
   */
  public boolean isSuitableForRequest(X509Cert signCert, Long userId, Long userGroup, Connection conn) {
    if (null == userId && null == userGroup) {
      return true; // no user ID or user group required
    }
    // Cached IDs are reused. Otherwise the certificate's user IDs are looked up, and they are
    // cached only when found.
    Long[] userIds = userIdCache.get(signCert);
    if (null == userIds) {
      userIds = findUserIds(signCert, null, null);
    }
    // No matching user ID and a failed lookup both give null, and both make the unit unsuitable.
    if (null == userIds) {
      Logger.logTrace(signUnit + " is not suitable for the signature request, since it does not contain a userID but a certain userID or userGroup is required.");
      return false;
    }
    userIdCache.put(signCert, userIds);
    // A requested group takes precedence: when both userGroup and userId are given, userId is not
    // checked.
    if (null != userGroup) {
      // Check membership of any of the sign unit's user IDs in the requested user group.
      try {
        UserRoleDao userRoleDao = new UserRoleDao(context, null);
        boolean isMember = false;
        for (Long id : userIds) {
          UserRole userRole = new UserRole();
          userRole.setUserIdId(id);
          userRole.setUserGroupId(userGroup);
          // A count above zero means this user ID has a role in the requested group.
          long count = userRoleDao.countUserRoles(userRole, conn);
          if (0 < count) {
            isMember = true;
            Logger.logSevere(signUnit + " is suitable for the signature request, since it contains userID " + id + " " +
                "which is member of user group " + userGroup);
            // Logs the content of table UserRole if configured
            if (context.getServerConfig().isLogUserRoles()) {
              List<UserRole> userRoleList = userRoleDao.listUserRoles(conn);
              if (userRoleList.isEmpty()) {
                // An empty UserRole table is raised as an error here. The catch below then returns
                // false, even though a member was just counted.
                throw new SQLException("Table UserRole appears to be empty.");
              }
              Logger.logSevere("");
              Logger.logSevere("Content of table UserRole:");
              for (UserRole role : userRoleList) {
                Logger.logSevere("UserId " + role.getUserIdId() + " is a member of user group " + role.getUserGroupId());
              }
              Logger.logSevere("");
            }
            // The first member found is enough.
            break;
          }
        }
        if (!isMember) {
          Logger.logTrace(signUnit + " is not suitable for the signature request, since it does not contain a userID " +
                "which is member of user group " + userGroup);
        }
        return isMember;
      } catch (Exception e) {
        Logger.logError("Cannot check the membership of the signature certificate in " + signUnit
            + " in user group " + userGroup);
        Logger.logStackTrace(e);
        return false;
      }
    } else {
      for (Long id : userIds) {
        // equals compares the Long values, so IDs boxed separately still match.
        if (id.equals(userId)) {
          Logger.logSevere(signUnit + " is suitable for the signature request, since it contains userID " + id);
          return true;
        }
      }
      Logger.logTrace(signUnit + " is not suitable for the signature request," + " since it does not contain the required userID " + userId + ".");
      return false;
    }
  }

  /**
   * Gets the estimated size of a PAdES signature from the workflow
   * configuration.
   * 
   * @param ownerOrgId
   *          The ID used to look up the workflow configuration.
   * @param conn
   *          A database connection.
   * @return The estimated PAdES signature size.
   * @throws ServiceException
   *           if the workflow configuration cannot be read from the database.
   */
  public int getEstimatedSignatureSize(Long ownerOrgId, Connection conn) throws ServiceException {
    try {
      // The locator is reset before binding so the workflow lookup uses only this connection.
      ServiceLocator.getInstance().reset();
      ServiceLocator.getInstance().register(Connection.class, conn);
      return ServiceLocator.getInstance().getService(WorkflowConfigService.class).getConfig(ownerOrgId).getEstimatedSize();
    } catch(Exception e) {
      throw new ServiceException("Could not read the workflow configuration from the database to find the estimated PAdES signature size for " + signUnit + ".", e);
    }
  }

  /**
   * Looks up all user IDs registered for the certificate. Error 1013 means no match and yields
   * null without a stack trace. Any other failure is logged and also yields null, so callers
   * cannot tell the two apart.
   */
  private final Long[] findUserIds(X509Cert cert, Long orgId, Connection conn) {
    Logger.logSevere("Will look for a UserID matching the signature certificates of the smart card in " + signUnit + " in the database.");
    try {
      UserCertificateBL userCertificate = new UserCertificateBL(context, null);
      Long[] ids = null;
      try {
        ids = userCertificate.findUserIdsByCert(cert, signUnit.toString(), orgId, conn);
      } catch (ServiceException e) {
        if (1013 == e.getErrorCode()) {
          Logger.logInfo("There is no UserID matching the signature certificates" + " of the smart card in " + signUnit + " in the database.");
        } else {
          throw e;
        }
      }
      return ids;
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Cannot get a UserID for signature certificate in " + signUnit + " from database.");
    }
    return null;
  }

  /**
   * Finds the user matching a certificate, if this is a X509 certificate.
   * 
   * @param  cert    The certificate.
   * @param  orgId   The organization of the user who owns the certificate.
   * @param  conn    The database connection.
   * @return an array with the UserIDs of the certificate, or null if none
   *         was found.
   */
  private final Long[] findUserIdsForCertificate(AbstractCertificate cert, Long orgId, Connection conn) {
    Long[] userIds = null;
    // Only an X509Cert is looked up, and any other certificate yields null.
    if (cert instanceof X509Cert) {
      userIds = userIdCache.get(cert);
      if (null == userIds) {
        userIds = findUserIds((X509Cert) cert, orgId, conn);
      }
      // Only non-null results are cached.
      if (null != userIds) {
        userIdCache.put(cert, userIds);
      }
    }
    return userIds;
  }

  /**
   * This method is called when a smart card has been inserted into the card
   * reader of this sign unit. It creates a UserID for the card if there is none.
   * 
   * @param  signCard       The smart card in this sign unit.
   * @param  eventListener  The callback for card insertion events.
   * @param  conn           A database connection.
   * @throws ServiceException if the UserID cannot be created.
   */
  public void smartCardInserted(SignCard signCard, CardEventListener eventListener, Connection conn) throws ServiceException {
    byte[] signCertBytes = null;
    X509Cert signCert = null;
    try {
      // Reading and parsing the certificate share one catch. A failure in either skips UserID
      // creation without throwing.
      signCertBytes = signCard.getSignCertBytes();
      signCert = new X509Cert(signCertBytes);
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Cannot create a UserID for the inserted smartcard since not its signature certificate cannot be read");
      return;
    }
    if (null == signCertBytes) {
      Logger.logError("Cannot create a UserID for the inserted smartcard since it does not have a signature certificate.");
      return;
    }
    
    Connection usedConn = null;
    DatabaseOperations dbOps = context.getDatabaseOperations();
    // With no caller connection, a connection manager is needed to open one. With neither, the
    // card is accepted without a UserID.
    if(null == conn && null == dbOps) {
      Logger.logWarning("Cannot create a UserID for the inserted smartcard since the DB connection manager is null.");
      return;
    }
    try {
      if(null == conn) {
        usedConn = dbOps.openConnection();
      }
      Connection tmpConn = (null == conn) ? usedConn : conn;
      Long[] userIds = findUserIdsForCertificate(signCert, orgId, tmpConn);
      // An empty array counts like null, so a UserID is created. On return the finally block still
      // releases a connection opened here, without a commit.
      if (null != userIds && 0 < userIds.length) {
        // The sign unit already has a UserID.
        return;
      } else {
        Logger.logNotice("Will create a UserID for the inserted smart card of " + signCert.getDisplayName() + ".");

        byte[] authCertBytes = null;
        byte[] encCertBytes = null;
        try {
          authCertBytes = signCard.getAuthCertBytes();
          if (signCard instanceof SignatureProvider) {
            encCertBytes = ((SignatureProvider) signCard).getDecryptCertBytes();
          }
        } catch (Exception e) {
          // Wrapped as IOException so the outer catch rolls back and rethrows it as
          // ServiceException.
          throw new IOException("Cannot create a UserID for the inserted smartcard since not its authentication or encryption certificate cannot be read: " + e.getMessage(), e);
        }
        
        // Insert a UserID into the SecPKI server database for the inserted card.
        String firstName = signCert.getSubject().getGivenName();
        // Use the surname if available, else the common name.
        String lastName = signCert.getSubject().getSurname();
        String displayName = signCert.getSubject().getCommonName();
        InsertUserRequest req = new InsertUserRequest();
        req.setActive(false);
        req.setCertificate(signCertBytes);
        req.setSignature(authCertBytes);
        req.setPublicKey(encCertBytes);
        req.setOrgId(orgId);
        List<UserAttribute> attrs = new LinkedList<>();
        attrs.add(new UserAttribute("UserStatus", "active"));
        if(false == StringUtil.isNullOrEmpty(firstName)) {
          attrs.add(new UserAttribute("Vorname", firstName));
        }
        if(null == lastName) {
          lastName = displayName;
        }
        // Empty names are left out. Only a null surname falls back to the common name, so an empty
        // surname adds no last name at all.
        if(false == StringUtil.isNullOrEmpty(lastName)) {
          attrs.add(new UserAttribute("Nachname", lastName));
        }
        req.setAttributes(attrs.toArray(new UserAttribute[0]));
        UserIdManager userIdMgr = new UserIdManager(context, null);
        InsertUserResult rep = userIdMgr.insertUserRequest(req, null, false, false, tmpConn);
        // A null reply is accepted without error. A non-zero status code fails the insertion and
        // leads to a rollback of a connection opened here.
        if(null != rep) {
          if(0 != rep.getStatusCode()) {
            throw new IOException("Failed to create a UserID for the inserted smart card. " + "Status=" + rep.getStatusCode()
              + ": " + rep.getStatusMsg());
          }
          UserId userId = rep.getUserId();
          Logger.logInfo("Created the UserID " + userId + " for the inserted smart card.");
        }
      }
      // Only a connection opened here is committed; with a caller connection the insertion is left
      // for the caller to commit.
      if(null != usedConn) {
        usedConn.commit();
      }
    } catch (Exception e) {
      if (null != usedConn) {
        try {
          Logger.logError("Rollback smartCardInserted due to: " + e.getMessage());
          dbOps.rollback(usedConn, e);
        } catch (SQLException e2) {
          Logger.logStackTraceWithMessage(e2, "Rollback smartCardInserted failed");
        }
      }
      throw new ServiceException("Failed to create a UserID for the inserted smart card in " + signUnit + ": " + e.getMessage(), e);
    } finally {
      if (null != usedConn) {
        try {
          dbOps.releaseConnection(usedConn);
        } catch (Exception e) {
          Logger.logStackTraceWithMessage(e, "Cannot close DB connection after smartCardInserted for signature card in " + signUnit);
        }
      }
    }
  }

  /**
   * Signs data remotely at a SecPKI server.
   * 
   * @param documentBytes
   *          The document to be signed.
   * @param docSigAlg
   *          The hash algorithm to be used for signing.
   * @param usePSS
   *          true if PSS padding shall be used for an RSA signature.
   * @param filename
   *          The description of the document.
   * @param userId
   *          The ID of a user whose signature shall be used, or null.
   * @param userGroup
   *          The ID of a user group whose signature shall be used, or null.
   * @param includeHashAlgInSig
   *          true if a pseudonym is allowed for the signature.
   * @return The signature bytes.
   * @throws CertificateException2 if the signature request fails.
   */
  protected byte[] signRemotely(byte[] documentBytes, HashAlgorithm docSigAlg, boolean usePSS, String filename, Integer userId, Integer userGroup, boolean includeHashAlgInSig) throws CertificateException2 {
    SecPKIApiIntern sapi = context.getSecPkiApi();
    if(null == sapi) {
      throw new CertificateException2(false, "No SecPKI API available. Cannot send signature requests to a remote SecPKI server. " 
          + "Please configure welroren.secappserver.0 and welroren.secappserverport.0 in the properties file of this SecPKI Server.");
    }
    ServerConfig config = context.getServerConfig();
    String appPinUser = config.getAppPinUser();
    String appPinPw = config.getAppPinPassword();
    String appPinSecret = config.getAppPinSecret();
    
    ReqSign reqSign = new ReqSign();
    // Complete-document transfer, inclusion of to-be-signed data and timestamp generation are all
    // switched off for this request.
    reqSign.setTransferCompleteDocuments(false);
    reqSign.setIncludeToBeSignedData(false);
    reqSign.setGenerateTimestamp(false);

    // Wait for the card and the PIN entry, but not longer than 60 seconds.
    reqSign.setWaitForCardAndPin(true);
    reqSign.setWaitForCardAndPinTimeoutSeconds(60);

    // User ID or user group of the signature:
    reqSign.setUserId(userId);
    reqSign.setUserGroupId(userGroup);
    // includeHashAlgInSig only controls setAllowPseudonym here.
    reqSign.setAllowPseudonym(includeHashAlgInSig);

    // Exactly one document is sent, so the result at index 0 below belongs to it.
    DocumentSig[] documentSigs = new DocumentSig[1];
    reqSign.setDocumentSig(documentSigs);
    documentSigs[0] = new DocumentSig();
    documentSigs[0].setDocument(documentBytes);
    documentSigs[0].setDescription(filename);
    documentSigs[0].setSignatureFormatType(0);
    String docDigestAlg = docSigAlg.getName();
    documentSigs[0].setPssPadding(usePSS);
    documentSigs[0].setDocHashAlgName(docDigestAlg);

    // Application PIN authentication from the configuration.
    reqSign.setApplicationPINAuthentication(appPinUser, appPinPw, appPinSecret);

    SecPkiSignResult signatureResult = null;
    try {
      signatureResult = sapi.sign(reqSign);
    } catch (SecPKIApiException e) {
      throw new CertificateException2(false, "Signature request could not be sent to the remote SecPKI server: " + e.getMessage(), e);
    }
    int requestStatus = signatureResult.getStatusCode();
    Logger.logNotice("Status of signature at remote SecPKI: " + signatureResult.getStatusCode() + " " + signatureResult.getStatusMsg());
    // Any status other than 0 fails with the remote status code and message.
    if(0 != requestStatus) {
      throw new CertificateException2(false, "Signature at remote SecPKI failed: " + signatureResult.getStatusCode() + " " + signatureResult.getStatusMsg());
    }
    return signatureResult.getDocumentSigs()[0].getSignature();
  }

  public ServerConfig getConfig() {
    return context.getServerConfig();
  }

}
