/*
 * Runs the follow-up work of a dashboard login on its own daemon thread, which
 * ExternalUserSession.initSession starts after its own setup. run takes a connection from the
 * request context and registers it and the session in the service locator. It then runs these
 * steps in order: the LDAP profile update, the single-session check, the softkey check, the
 * signature image reminder, the portal folder check, the notifications and the sign unit check.
 * All database work shares that one connection and is committed once at the end. An exception that
 * no step catches itself skips the remaining steps and rolls the whole batch back.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Background work after a dashboard login: updates the id profile from LDAP, ends other sessions of the user
 * if only a single session is allowed, deactivates softkeys without a certificate mapping, checks the portal
 * root folder and loads periodic notifications.
 */
public class DashboardLoginThread extends Thread {

  /**
   * The session whose login started this work; it is spared when other sessions are ended, and it
   * receives any queued messages.
   */
  private final ServerSession session;
  private final UserId userId;
  /**
   * Copied from the user id at construction and used as the organisation for the lookups in run.
   */
  private final Long orgId;

  /**
   * Both arguments are required; a null one fails at once with a NullPointerException carrying the
   * given message. The thread is a daemon, so it does not keep the JVM alive, and its name joins
   * its own id with the name of the creating thread.
   */
  public DashboardLoginThread(final @NotNull UserId id, final @NotNull ServerSession session) {
    this.session = Objects.requireNonNull(session, "Cannot create dashboard login thread. Session is null.");
    this.userId = Objects.requireNonNull(id, "Cannot create dashboard login thread. UserId is null.");
    this.orgId = id.getOrgId();
    setName("DashBoard-LoginThread-" + ThreadNames.idOf(this) + ">" + ThreadNames.currentThreadName());
    setDaemon(true);
  }

  @Override
  public void run() {
    final RequestContext ctx = RequestContext.current();
    Connection dbCon = null;
    try {
      dbCon = ctx.acquireConnection();
      // Resets the service locator and then registers this run's connection and session in it,
      // before any service is looked up below.
      ServiceLocator.getInstance().reset();
      ServiceLocator.getInstance().register(Connection.class, dbCon);
      ServiceLocator.getInstance().register(SessionContext.class, session);
      final ExtLdapDir dir = session.getExtLdapDir();
      SecSignLdapConnector connector = null;
      // Without an external LDAP directory on the session, the connector stays null and the
      // profile update is skipped. A directory id that cannot be found throws, which rolls back
      // the run. A found directory whose use case 5 is inactive also leaves the connector null.
      if (null != dir) {
        final LdapDirectory directory = DirectoryServices.create(session, session, orgId).findLdapDirectory(dir.getId());
        if (directory == null) {
          throw new ServiceException("The LDAP/AD connector for ID " + dir.getId() + " to get the user's profile does not exist.");
        }
        connector = directory.getConnector();
        if (!new ExtLdapUseCaseMetadata(ctx, null).isUseCaseActive(dir.getId(), 5, dbCon)) {
          connector = null;
        }
      }

      //Update User Profile
      final String loginIdentifier = session.getLoginIdentifier();
      // The profile is updated only when both a connector and a login identifier exist, and only
      // for users in the connector's required group.
      if (connector != null && loginIdentifier != null) {
        Logger.logInfo("Update IdProfile for existing SecSign ID  '" + loginIdentifier + "' with data from the LDAP server at " + connector.getLdapServerUrl() + ".");
        final String[] ouAttributeNames = connector.getOuAttributeNames();
        if (ServiceLocator.getInstance().getService(LdapUserService.class).isUserInLdapGroup(loginIdentifier, connector, ouAttributeNames, session)) {
          final IdProfileDao idProfileDao = new IdProfileDao(ctx, null);
          // Filter object that selects the profile row by user id; update takes it as its second
          // argument, with the LDAP values first.
          final IdProfile where = new IdProfile();
          where.setUserIdId(userId.getId());
          final ActiveDirectoryUserProfile userProfile = connector.getUserProfile(loginIdentifier, dbCon);
          final IdProfile newIdProfile = userProfile == null ? null : userProfile.getIdProfile();
          if (newIdProfile == null) {
            Logger.logInfo("Cannot update id profile of SecSignID '" + loginIdentifier + "' with data from LDAP because data from LDAP is null");
          }
          else {
            // Contact data that came from LDAP with text is marked verified; blank or missing
            // values leave the flags unset on the new profile.
            if (StringUtil.hasText(newIdProfile.getEmailAddress())) {
              newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
            }
            if (StringUtil.hasText(newIdProfile.getMobilPhoneNr())) {
              newIdProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
            }
            // Names the attributes that update writes even when null, as chosen per organisation
            // by listAttributesToOverwrite.
            newIdProfile.setUpdateNullAttributes(SecSignLdapConnector.listAttributesToOverwrite(newIdProfile, orgId));
            try {
              idProfileDao.update(newIdProfile, where, dbCon);
            }
            catch (final Exception e) {
              // Rethrown rather than logged, so a failed profile update ends the run and none of
              // the later steps run.
              throw new RestException("Cannot update id profile of SecSignID '" + loginIdentifier + "' with data from LDAP: " + e.getMessage(), 500, e);
            }
          }
        }
        else {
          Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(connector.getOuAttributeNames()));
        }
      }
      else {
        Logger.logInfo("Cannot update idprofile for existing secsignid '" + loginIdentifier + "' with data from LDAP because no ldap directory specified for usecase GET_PROFILE_DATA.");
      }

      //Prevent Session Hijacking
      if (ObjectUtils.isTrue(session.getSessionTimeoutConfig().getSessionHijackingPreventionSingleSessionOnly())) {
        final List<ServerSession> userSessions = SessionServer.getInstance().findSessions(loginIdentifier, session.getSessionType(), orgId);
        for (final ServerSession otherSessions : userSessions) {
          if (ObjectUtils.isEqual((Object)otherSessions.getSessionId(), (Object)session.getSessionId())) {
            continue;
          }
          Logger.logInfo("End user session '" + otherSessions.getSessionIdShort() + "' due to session hijacking prevention setting 'single session only'.");
          otherSessions.endSession();
        }
      }

      //Portal Secure Zone Signature Softkeys
      final List<SoftSignUnit> softkeys = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(userId.getId(), orgId, null);
      // Each of the user's softkeys needs a certificate mapping row. One that has a certificate
      // but no matching row is deactivated, and the change is recorded in its event history;
      // softkeys without certificate data are skipped.
      if (CollectionUtils.isNotEmpty(softkeys)) {
        final UserCrtBelongsToDao userCertBelongsToDao = new UserCrtBelongsToDao(ctx, null);
        for (final SoftSignUnit softkey : softkeys) {
          final byte[] certificateData = softkey.getCertificate();
          if (certificateData == null) {
            continue;
          }
          final UserCertificate userCertificate = new UserCertificate();
          userCertificate.setCertificate(certificateData);
          userCertificate.setCertificateTypeId(1L);
          // The mapping row is matched by organisation, user id and this hash of the certificate.
          final Long hashCertificate = CertificateUtil.hashCertificate(userCertificate);
          final UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
          userCrtBelongsTo.setOrgId(orgId);
          userCrtBelongsTo.setUserIdId(userId.getId());
          userCrtBelongsTo.setHashCertificate(hashCertificate);
          // Example: a softkey whose certificate hash has 0 rows for this user and organisation is
          // set inactive; a count of 1 or more leaves it alone.
          if (userCertBelongsToDao.countMatching(userCrtBelongsTo, dbCon) < 1L) {
            final String detailMdg = "Will deactivate the SoftSignUnit with ID " + softkey.getId() + " since it does not have an entry in UserCrtBelongsTo to its userIdId " + userId.getId() + ".";
            Logger.logWarning(detailMdg);
            final boolean isActivation = false;
            ServiceLocator.getInstance().getService(SoftSignUnitService.class).setActive(softkey.getId(), orgId, isActivation);
            try {
              DaoFactory.getDao(SoftkeyEventHistoryDao.class).storeEvent(softkey.getId(), orgId, userId.getId(), isActivation, null, detailMdg, dbCon);
            }
            catch (final Exception e) {
              // A failed history write ends the run with a 500 error and rolls back the
              // connection's changes.
              throw new RestException("Could not store the activation or revocation event in the softkey event history: " + e.getMessage(), 500, e);
            }
          }
        }
      }

      //Portal Secure Zone Signature Image
      if (ctx.getServerConfig().isSignaturePortalEnabled() && ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId).getBooleanValue(SigImageReminderJob.FEATURE_SETTING)
          && !DaoFactory.getDao(SigImgMapper.class).hasSignatureImage(userId.getId(), dbCon)) {
        // Reached only when the signature portal is on, the organisation's reminder feature is
        // enabled and the user has no signature image; the conditions are checked in that order
        // and stop at the first false one. The reminder text is translated into the profile's
        // language and queued on the session.
        final IdProfileDao profileDao = DaoFactory.getDao(IdProfileDao.class);
        final IdProfile userIdProfile = profileDao.getByUserIdId(userId.getId(), dbCon);
        final String message = OrgThemeService.getOrgTheme(orgId).translate("70004530", userIdProfile.getLanguage());
        SecSignIdWebServerRequest.queueMessage(session, message);
      }

      //Portal Secure Zone Workflow Signature Root Folder
      if (ctx.getServerConfig().isPortalFolderEnabled()) {
        Logger.logInfo("Check if portal root folder exists for user '" + userId.getId() + "' in org '" + orgId + "'.");
        PortalFolder folder;
        try {
          // The root folder is only fetched and logged here; a lookup failure is rethrown and
          // rolls back the run.
          folder = ServiceLocator.getInstance().getService(PortalService.class).getRootFolder(userId.getId());
        }
        catch (final ServiceException e2) {
          throw new RestException("Could not check root folder of user: " + e2.getMessage(), e2);
        }
        Logger.logInfo("Users portal root folder is " + folder);
      }

      //Periodic Notifications
      if (ctx.getLicence().isAllowed("welroren.secsignid.rest.v1.Notifications.getAdminNotifications", false, true)) {
        try {
          final PeriodicNotificationJob jobService = new PeriodicNotificationJob(ctx);
          jobService.checkUserNotifications(session.getUserId(), session.getOrgId(), UserRoleUpdater.isSysAdminMember(session, dbCon), dbCon);
        }
        catch (final Exception e3) {
          Logger.logWarning("Periodic Notifications could not be loaded. " + e3.getMessage());
        }
      }

      final UserSignUnitService signUnitService = ServiceLocator.getInstance().getService(UserSignUnitService.class);
      final Long orgId = this.orgId;
      final String userName = session.getUserName();
      final Long id = userId.getId();
      final ServerSession session = this.session;
      // The session serves as both context arguments and supplies the client address; an exception
      // here rolls back the whole run.
      signUnitService.ensureSuitableSignUnitForClient(orgId, userName, id, null, session, session, this.session.getClientAddress());

      // The single commit for all database changes made on this connection during the run.
      ctx.commit(dbCon);
    }
    catch (final Exception e4) {
      // Only system administrators see the failure: its message is queued on the session before
      // the transaction is rolled back.
      if (UserRoleUpdater.isSysAdminMember(session, dbCon)) {
        SecSignIdWebServerRequest.queueMessage(session, e4.getMessage());
      }
      ctx.rollback(dbCon, e4);
    }
    finally {
      // Runs on success and failure alike: it returns the connection and closes the LDAP
      // connections opened by this thread.
      ctx.release(dbCon);
      SecSignLdapConnector.closeAllThreadConnections();
    }
  }
}
