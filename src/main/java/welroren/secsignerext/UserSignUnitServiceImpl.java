package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserSignUnitServiceImpl implements UserSignUnitService {
    @Injected
    private Connection connection;

    @Injected
    private UserGroupService userGroupService;

    @Injected
    private SoftSignUnitService softSignUnitService;

    @Injected
    private TokenProvider softKeyService;

    @Injected
    private ResultSupplier licenseService;

    @Override
    public boolean isInAutogenUserCertGroup(Long orgId, Long userId, @Nullable SessionContext sessionContext, @Nullable ClientInfo clientInfo, @Nullable InetAddress clientAddress) throws SQLException, ServiceException {
        // The group is looked up by the description text of the enum constant.
        final String autogenUserCertGroup = DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT.getDescription();
        return userGroupService.isAllowed(userId, autogenUserCertGroup, orgId, sessionContext, clientInfo, clientAddress);
    }

    @Override
    public void ensureSuitableSignUnit(Long orgId, String userName, Long userId, Boolean activeSignUnitsOnly) throws ServiceException, SQLException, RestException, EmailPatternException, ProvisioningException, IOException, ParseException, CryptoException {
        // Without a client context, all three client values are passed as null.
        this.ensureSuitableSignUnitForClient(orgId, userName, userId, activeSignUnitsOnly, null, null, null);
    }

    @Override
    public void ensureSuitableSignUnitForClient(Long orgId,
                                    String userName,
                                    Long userId,
                                    Boolean activeSignUnitsOnly,
                                    @Nullable SessionContext sessionContext,
                                    @Nullable ClientInfo clientInfo,
                                    @Nullable InetAddress clientAddress) throws ServiceException, SQLException, RestException, EmailPatternException, ProvisioningException, IOException, ParseException, CryptoException {

        IdProfileDao idProfileDao = DaoFactory.getDao(IdProfileDao.class);
        IdProfile userProfile = idProfileDao.findById(userId, connection);

        ResultSupplier licenseSupplier = this.licenseService;

        // if neither user certificates nor the D-Trust CSM are allowed, no user certificate is generated
        boolean userCertsAllowed = licenseSupplier.createResult().isUserCertificateAllowed();
        // Both license flags are read before the early returns. The CSM flag is checked again from
        // a fresh result on the CSM branch below.
        boolean csmAllowed = licenseSupplier.createResult().isDTrustCsmAllowed();

        // check if the autogeneration of user certs is enabled in the configuration
        UserCertProfileDao userCertProfileDao = DaoFactory.getDao(UserCertProfileDao.class);
        // The profile id is looked up per org and user email address. Null means no profile is
        // configured, which ends the method below.
        Long userCertChosenCertProfile = userCertProfileDao.getUserCertProfileId(orgId, userProfile.getEmailAddress(), connection);

        /*
        * The following if statements make the function a no op if one of the following
        * is the case
        * - neither the CSM nor user certificates are allowed in the license
        * - no user cert autogen profile has been configured
        * - the user is not in the autogen user cert group
        */
        if (!userCertsAllowed && !csmAllowed) {
            Logger.logInfo("Will not check if the user '" + userName + "' has a suitable signunit since the license does not contain the option to create user certificates.");
            return;
        }

        if (userCertChosenCertProfile == null) {
            Logger.logInfo("Will not check if the user '" + userName + "' has a suitable signunit since no certificate profile to generate user certificates has been selected in the server configuration.");
            return;
        }

        // Group membership is checked only after the license and configuration checks have passed.
        if (!this.isInAutogenUserCertGroup(orgId, userId, sessionContext, clientInfo, clientAddress)) {
            Logger.logInfo("Will not check if the user '" + userName + "' has a suitable signunit since the user does not belong to autogenerate user certificate group.");
            return;
        }

        Logger.logInfo("Will check if user '" + userName + "' has suitable signunit.");
        /*
        * Now for checking if the user has a suitable signature unit.
        * If not, then we continue - if he does, we stop here.
        */

        try {
            // Any exception while looking for existing units ends the method without creating a
            // unit, so a failed lookup never leads to a second unit.
            Collection<SoftSignUnit> softSignUnits = softSignUnitService.findSoftSignUnits(userId, orgId, activeSignUnitsOnly);
            if (!CollectionUtils.isEmpty(softSignUnits)) {
                // this means that this user already has a suitable sign unit, so we do not create a new one
                Logger.logInfo("Found a suitable signunit for user '" + userName + "'. Will not create a new one.");
                return;
            }
        }
        catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Could not check whether the user has a suitable SoftSignUnit");
            return;
        }

        /*
        * We end up here if the user has no suitable sign unit.
        *
        * If the user and license are valid and the user cert generation is correctly configured,
        * then we generate the key based on whether we should use the D-Trust CSM or a simple soft key.
        */
        Logger.logInfo("Did not find suitable signunit for user '" + userName + "'. Will create a new one.");

        CertServiceMgrDao csmDao = DaoFactory.getDao(CertServiceMgrDao.class);
        boolean onlyActive = true;
        List<CertServiceMgr> csmList = csmDao.findCertServiceMgrs(orgId, onlyActive, connection);

        final int numDTrustCsmConfigurations = csmList.size();

        // Zero or one active CSM is accepted. More than one fails even when the selected profile
        // would not use the CSM.
        if (numDTrustCsmConfigurations > 1) {
            // user cert generation via D-Trust only works with 1 single configuration that is set to active.
            throw new RestException("Found " + numDTrustCsmConfigurations + " active certificate service managers in the database instead of 0 or 1. Cannot request a certificate.");
        }

        // main CertProfile for generating user certificates

        CertProfile certProfile;
        try {
            CertProfileDao certProfileDao = DaoFactory.getDao(CertProfileDao.class);
            // Any failure in this lookup is rethrown as EmailPatternException naming the profile
            // id.
            certProfile = certProfileDao.findById(userCertChosenCertProfile, connection);
        } catch (Exception e) {
            throw new EmailPatternException("CertProfile with ID " + userCertChosenCertProfile +
                    " could not be found. Hence, no certificate can be created with it using CSM.", 14, e);
        }

        CertificateIssueResult result = null;

        /*
        * If the selected certificate profile is a D-Trust CSM cert profile, then use it through the CSM.
        * Else for normal profiles create a soft key locally.
        */
        if (certProfile.getProviderType().intValue() == 6) {
            // profile is a D-Trust CSM profile

            if (!licenseService.createResult().isDTrustCsmAllowed()) {
                throw new EmailPatternException("The selected certificate profile with ID " + userCertChosenCertProfile +
                        " to create user certificates at login specifies that the D-Trust CSM shall be used. However," +
                        " the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call ExampleSoft for an extension.", 14);
            }
            else if (numDTrustCsmConfigurations < 1) {
                throw new EmailPatternException("The selected certificate profile with ID " + userCertChosenCertProfile +
                        " to create user certificates at login specifies that the D-Trust CSM shall be used. However, no CSM has been configured yet.", 14);
            }

            // The list holds exactly one entry here: more than one threw earlier, and fewer than
            // one threw just above.
            CertServiceMgr csm = csmList.get(0);
            result = this.createDTrustCsmKey(orgId, userName, userProfile, csm, certProfile);

        }
        else if (userCertsAllowed) {
            // A non-CSM profile creates a local soft key only if the license allows user
            // certificates. Otherwise result stays null and the check below ends the method.
            result = this.createSoftKeySignUnit(orgId, userName, userProfile, userCertChosenCertProfile);
        }

        // Null also comes from createSoftKeySignUnit when no active soft key exists.
        if (result == null) {
            Logger.logWarning("Did not receive a generated key. Check logs for errors while requesting/generating a new certificate.");
            return;
        }


        try {
            softKeyService.getSessionToken()
                    .addSoftSignUnit(userCertChosenCertProfile, result, orgId, userId, false, null, null, null, null, userProfile.getEmailAddress(), null, connection);
        }
        catch (ServiceException | IOException | ParseException | CryptoException e) {
            // Errors are logged and rethrown unchanged, so callers see the original exception
            // type.
            Logger.logStackTraceWithMessage(e, "Cannot add soft sign unit");
            throw e;
        }
    }

    /**
     * This is a helper method to create a soft keys locally (i. e. on this server) when the D-Trust CSM is not used.
     *
     * @param orgId            the organization ID of the user
     * @param userName         the user name
     * @param userProfile      user profile of the user
     * @param certProfileId    the certificate profile ID which was found
     * @return                 {@link CertificateIssueResult} containing the result of the request for a new certificate
     * @throws ServiceException        Exception thrown while trying to access methods in the data layer.
     * @throws SQLException            Exception occurring while accessing the SQL database
     * @throws ProvisioningException   Exception while requesting a certificate
     * @throws ParseException          Exception while parsing data
     * @throws CryptoException         Exception in a cryptographic operation
     * @throws EmailPatternException   Exception while requesting a certificate
     */
    public CertificateIssueResult createSoftKeySignUnit(Long orgId, String userName, IdProfile userProfile, Long certProfileId) throws ServiceException, SQLException, ProvisioningException, ParseException, CryptoException, EmailPatternException {
        ActiveSoftSignDao activeSoftSignDao = DaoFactory.getDao(ActiveSoftSignDao.class);
        ActiveSoftSign active = activeSoftSignDao.findActiveSoftSign(orgId, connection);
        // The key password is generated before the active soft key check, so it is produced even
        // when no key will be created.
        String keyPassword = softKeyService.getSessionToken().generateKeyPassword(userName, 3, orgId, connection);

        if (active != null && active.getSoftKey() != null) {
            try {
                boolean extendCertServer = false;
                boolean keepOldCert = false;
                // The SecSignId value is used only when both names are null or empty. Example:
                // first "A" and last "B" give "A B". With only one name present, that name alone is
                // used.
                String commonName = StringUtil.isNullOrEmpty(userProfile.getFirstName()) && StringUtil.isNullOrEmpty(userProfile.getLastName()) ?
                        userProfile.getSecSignId().getUserName() : (Objects.toString(userProfile.getFirstName(), "") + ' ' + Objects.toString(userProfile.getLastName(), "")).trim();
                CertificateIssueResult result = softKeyService.getSessionToken()
                        .createSoftKeyCertificate(certProfileId.longValue(), null, null, extendCertServer, commonName,
                                userProfile.getFirstName(), userProfile.getLastName(), userProfile.getTitle(), userProfile.getCompanyName(),
                                userProfile.getDepartment(), userProfile.getEmailAddress(), userProfile.getCountry(), userProfile.getState(),
                                userProfile.getCity(), userProfile.getZipCode(), userProfile.getAddress1(), null, null, (byte[][]) null, null,
                                null, null, null, keyPassword, null, null, keepOldCert, orgId, connection);
                return result;
            }
            catch (ParseException | CryptoException | EmailPatternException e) {
                Logger.logStackTraceWithMessage(e, "Could not create a softkey");
                throw e;
            }
        }
        else {
            Logger.logInfo("Will not create a new softkey with user signing cert. No active root signunit available.");
            // Null tells the caller that no key was created; the caller then logs a warning and
            // returns.
            return null;
        }
    }

    /**
     * This is a helper method to send a request to create a certificate to the D-Trust CSM.
     *
     * @param orgId the organization ID of the user
     * @param userName the user name
     * @param userProfile user profile of the user
     * @param csm          configuration of the D-Trust CSM
     * @param certProfile   the certificate profile to create the certificate with
     * @return   {@link CertificateIssueResult} containing the result of the request for a new certificate
     *
     * @throws RestException Exception while making a rest request to the CSM
     * @throws ServiceException Exception while creating sign units
     * @throws SQLException Exception while creating sign units
     * @throws ParseException Exception while creating sign units
     * @throws IOException Exception while creating sign units
     * @throws EmailPatternException Exception while creating sign units
     * @throws CryptoException Exception while creating sign units
     */
    public CertificateIssueResult createDTrustCsmKey(Long orgId, String userName, IdProfile userProfile, CertServiceMgr csm, CertProfile certProfile) throws RestException, ServiceException, SQLException, ParseException, IOException, EmailPatternException, CryptoException {
        String keyPassword = softKeyService.getSessionToken().generateKeyPassword(userName, 3, orgId, connection);

        Long signUnitId = csm.getSignUnitId();
        SoftSignUnit signUnit1 = softSignUnitService.findById(signUnitId, orgId);
        // This sign unit is built from the sign unit configured on the CSM. It is closed in the
        // finally block whatever the outcome.
        SignUnit signUnit = DaoFactory.getDao(SoftSignUnitDao.class).createSignUnit(signUnit1, false);

        try {
            DTrustCertificateRequester requester = new DTrustCertificateRequester(csm.getCsmUrl(), signUnit);

            CsrDataBuilder csrDataBuilder = new CsrDataBuilder(certProfile, userProfile);

            DistinguishedName person = csrDataBuilder.buildPersonData(certProfile);
            Long keyLength = certProfile.getRsaKeyLength();
            // Checked before the request because the key length is passed to it as an int.
            if (null == keyLength)
            {
                throw new EmailPatternException("CertProfile with ID " + certProfile.getId() +
                        " does not contain an RSA key length. Hence, no certificate can be created with it using CSM.", 14);
            }
            byte[] certificateBytes = requester.requestCertificate(keyLength.intValue(), keyPassword, Objects.toString(csm.getCsmClientId(), null), person,
                    csrDataBuilder.getSubject(), null, csm.getCsmUser(), csm.getCsmPassword());
            // The generated key password is returned together with the certificate bytes. Both
            // reach addSoftSignUnit in the caller.
            return new CertificateIssueResult(keyPassword, certificateBytes);
        }
        catch (ServiceException | EmailPatternException | CryptoException | ParseException | IOException e) {
            Logger.logStackTraceWithMessage(e, "Could not create a certificate at the D-Trust CSM");
            throw e;
        }
        catch (CertificateException2 e) {
            // The sign unit could not sign the request to the CSM.
            Logger.logStackTraceWithMessage(e, "Could not create a certificate at the D-Trust CSM");
            throw new CryptoException("Could not sign the certificate request to the D-Trust CSM: " + e.getMessage(), e);
        }
        finally {
            // the sign unit that was needed for the request at the d-trust csm is now closed since the request is complete
            Logger.logNotice("Closing the sign unit " + signUnit + " since the D-Trust CSM request has been made.");
            // Also runs for exceptions not listed in the catch; those propagate without the log
            // line above.
            signUnit.close();
        }
    }
}
