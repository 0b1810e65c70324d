package welroren.secsignerext;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * Data access for the user contingents (UserContingent rows), each managed by its admin user id.
 */
public class UserContingentDao extends BaseDao<UserContingent> {

    /** Characters of an invite code: letters and digits without the easily confused 0, O, 1, I and L. */
    private static final String INVITE_CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private static final int INVITE_CODE_LENGTH = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    public UserContingentDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserContingent newEntity() {
        return new UserContingent();
    }

    /**
     * Deletes the contingents the user id manages.
     *
     * @return the number of contingents deleted
     */
    public long deleteByUserIdId(Long userIdId, Connection connection) throws ServiceException, SQLException {
        if (userIdId == null) {
            throw new ServiceException("Cannot delete user contingents. UserIdId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setAdmin(userIdId);
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the user contingents of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * Returns the contingent the user manages (as its admin), or null.
     */
    public UserContingent findByUser(SecSignID user, Connection connection) throws SQLException, ServiceException {
        if (user == null) {
            throw new ServiceException("Cannot find user contingent. The user is null.");
        }
        return findByAdmin(user.getUserIdId(), connection);
    }

    /**
     * Returns the contingent the user id manages (as its admin), or null.
     */
    public UserContingent findByAdmin(Long userIdId, Connection connection) throws SQLException, ServiceException {
        if (userIdId == null) {
            throw new ServiceException("Cannot find user contingent. UserIdId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setAdmin(userIdId);
        return selectUnique(findMatching(filter, connection), "UserContingent", userIdId, false);
    }

    /**
     * Returns the contingent the org owns as a tenant (shared by the org's users), or null.
     */
    public UserContingent findByOrgId(Long orgId, Connection connection) throws SQLException, ServiceException {
        return findByTenantId(orgId, connection);
    }

    /**
     * Returns the contingent of the tenant org, or null.
     */
    public UserContingent findByTenantId(Long tenantId, Connection connection) throws SQLException, ServiceException {
        if (tenantId == null) {
            throw new ServiceException("Cannot find user contingent. TenantId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setTenantId(tenantId);
        return selectUnique(findMatching(filter, connection), "UserContingent", tenantId, false);
    }

    /**
     * Returns a new random invite code that no stored contingent uses yet.
     */
    public String generateInviteCode(Connection connection) throws SQLException, ServiceException {
        for (int attempt = 0; attempt < 20; attempt++) {
            final StringBuilder code = new StringBuilder(INVITE_CODE_LENGTH);
            for (int i = 0; i < INVITE_CODE_LENGTH; i++) {
                code.append(INVITE_CODE_CHARS.charAt(RANDOM.nextInt(INVITE_CODE_CHARS.length())));
            }
            final UserContingent filter = new UserContingent();
            filter.setInvitecode(code.toString());
            if (countMatching(filter, connection) == 0) {
                return code.toString();
            }
        }
        throw new ServiceException("Cannot generate an unused invite code");
    }

    /**
     * Inserts a new contingent; its generated ID is set on the object.
     */
    public void insertContingent(UserContingent userContingent, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        if (userContingent == null) {
            throw new ServiceException("Cannot insert user contingent. It is null.");
        }
        insert(userContingent, connection);
        Logger.logInfo("Inserted UserContingent " + userContingent.getId() + " (admin " + userContingent.getAdmin()
                + ", tenant " + userContingent.getTenantId() + ")");
    }

    /**
     * Switches whether joining the contingent the user manages needs the manager's confirmation.
     */
    public void confirmSwitch(SecSignID admin, Connection connection) throws SQLException, ServiceException {
        final UserContingent userContingent = findByUser(admin, connection);
        if (userContingent == null) {
            throw new ServiceException("Cannot switch confirmation. " + admin.getUserName() + " manages no user contingent.");
        }
        final UserContingent filter = new UserContingent();
        filter.setId(userContingent.getId());
        final UserContingent values = new UserContingent();
        values.setConfirmRequired(!Boolean.TRUE.equals(userContingent.getConfirmRequired()));
        try {
            updateMatching(values, filter, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot switch confirmation of user contingent " + userContingent.getId(), e);
        }
        Logger.logInfo("User contingent " + userContingent.getId() + " requires confirmation: " + values.getConfirmRequired());
    }

    /**
     * Gives the contingent a new invite code; the old code no longer joins it.
     */
    public void regenerateInviteCode(Long userContingentId, Connection connection)
            throws SQLException, ServiceException {
        if (userContingentId == null) {
            throw new ServiceException("Cannot regenerate invite code. UserContingentId is null.");
        }
        final UserContingent filter = new UserContingent();
        filter.setId(userContingentId);
        final UserContingent values = new UserContingent();
        values.setInvitecode(generateInviteCode(connection));
        final long updated;
        try {
            updated = updateMatching(values, filter, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot regenerate invite code of user contingent " + userContingentId, e);
        }
        if (updated != 1) {
            throw new ServiceException("Cannot regenerate invite code: user contingent " + userContingentId + " not found");
        }
    }
}
