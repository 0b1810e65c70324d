package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.ExternalUser;

/**
 * Anonymizes the history of the external users of an org: the SMS, remote signature and ident
 * verification history entries of every external user with a UserID keep no user fields, as when
 * a user is deleted without its history data. The ExternalUser rows themselves are cleared by
 * {@link ExternalUserDao2#anonymize}.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserAnonymizer {

    @Injected
    private Connection connection;

    @Injected
    private RequestContext requestContext;

    public void anonymizeUser(Long orgId) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot anonymize the history of external users. OrgId is null.");
        }
        final UserIdManager userIdManager = new UserIdManager(requestContext, null);
        long count = 0;
        for (final ExternalUser user : new ExternalUserDao2(requestContext, null).listByOrgId(orgId, connection)) {
            if (user.getUserIdId() == null) {
                continue;
            }
            try {
                userIdManager.deleteSmsHistory(user.getUserIdId(), false, connection);
                userIdManager.deleteRemoteSigHistory(user.getUserIdId(), false, connection);
                userIdManager.deleteIdentVerifyHistory(user.getUserIdId(), false, connection);
            } catch (final DatabaseException e) {
                throw new ServiceException("Cannot anonymize the history of external user " + user.getId() + ": " + e.getMessage(), e);
            }
            count++;
        }
        Logger.logInfo("Anonymized the history of " + count + " external users of org " + orgId + ".");
    }
}
