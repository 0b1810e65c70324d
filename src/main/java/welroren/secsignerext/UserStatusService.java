package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;

/**
 * Data access for the status of user ids (UserStatus rows): 1 active, 2 blocked, 3 locked
 * irrevocably, 6 waiting for four-eyes activation, ...
 */
public class UserStatusService extends BaseDao<UserStatus> {

    public UserStatusService(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserStatus newEntity() {
        return new UserStatus();
    }

    /**
     * Returns the current status of the user id (the latest one if several are stored), or null.
     */
    public UserStatus getUserStatus(Connection connection, Long userIdId) throws SQLException {
        if (userIdId == null) {
            return null;
        }
        final UserStatus filter = new UserStatus();
        filter.setUserIdId(userIdId);
        return findMatching(filter, connection).stream()
                .max(Comparator.comparing(UserStatus::getStatusChangeDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * The status type of the SecSign ID's user (2 blocked, 3 locked irrevocably), or 0 when none is
     * stored.
     *
     * @throws EmailPatternException (10) when the status cannot be read.
     */
    public int getLockState(SecSignID secsignid, Connection connection) throws EmailPatternException {
        final UserStatus status;
        try {
            status = getUserStatus(connection, secsignid.getUserIdId());
        } catch (SQLException e) {
            throw new EmailPatternException("Cannot read the status of SecSign ID '" + secsignid.getUserName() + "': " + e.getMessage(), 10, e);
        }
        return (null == status || null == status.getUserStatusTypeId()) ? 0 : status.getUserStatusTypeId().intValue();
    }

    public UserStatus getLastUserStatus(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus findByUserId(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus findStatus(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus findUserStatus(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus getStatusForUser(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus getUserStatusByUserId(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    public UserStatus loadUserStatus(Connection connection, Long userIdId) throws SQLException {
        return getUserStatus(connection, userIdId);
    }

    /**
     * Stores the first status of a new user id.
     *
     * @param modifiedBy the user id that made the change, or null.
     */
    public UserStatus insertStatus(Long userIdId, long userStatusTypeId, String description, Long modifiedBy,
            Connection connection) throws DatabaseException, ServiceException, SQLException {
        final UserStatus status = new UserStatus();
        status.setUserIdId(userIdId);
        status.setUserStatusTypeId(userStatusTypeId);
        status.setStatusDescription(description);
        status.setModifiedBy(modifiedBy);
        status.setStatusChangeDate(new Date());
        status.setPinErrorCount(0);
        insert(status, connection);
        return status;
    }

    public UserStatus createStatus(Long userIdId, long userStatusTypeId, String description, Long modifiedBy,
            Connection connection) throws DatabaseException, ServiceException, SQLException {
        return insertStatus(userIdId, userStatusTypeId, description, modifiedBy, connection);
    }

    public long deleteStatus(UserStatus filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    /**
     * Sets the status of the user id to the requested type. An irrevocably locked user id (type 3)
     * keeps its status.
     *
     * @return code 0 on success; 105 if the user id is missing, 2 if it has no status, 3 if it is
     *         irrevocably locked
     */
    public LockResult changeStatus(SecSignIdLockRequest request, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        if (request.getUserIdId() == null) {
            return new LockResult(105, "missing request data: UserIdId missing");
        }
        final UserStatus current = getUserStatus(connection, request.getUserIdId());
        if (current == null) {
            return new LockResult(2, "No status found for user id " + request.getUserIdId() + ".");
        }
        if (current.getUserStatusTypeId() != null && current.getUserStatusTypeId() == UserStatus.REVOKED) {
            return new LockResult(3, "User id " + request.getUserIdId() + " is irrevocably locked.");
        }
        applyStatus(connection, current, request.getStatusTypeId(), request.getReason(), request.getCreatedBy(), request.getOrgId());
        return new LockResult(0, "OK");
    }

    /**
     * Writes the status type to the user id's current status, as changed now by the given user.
     *
     * @param orgId the org the change is made in, for the log
     */
    public void applyStatus(Connection connection, UserStatus current, long userStatusTypeId, String description,
            Long modifiedBy, Long orgId) throws DatabaseException, ServiceException, SQLException {
        current.setUserStatusTypeId(userStatusTypeId);
        current.setStatusDescription(description);
        current.setModifiedBy(modifiedBy);
        current.setStatusChangeDate(new Date());
        current.setPinErrorCount(0);
        update(current, connection);
        Logger.logInfo("Status of user id " + current.getUserIdId() + " set to " + userStatusTypeId + " in org " + orgId + ".");
    }

    /**
     * Writes the set values of the new status to the status of the user ID the original one names
     * (by its userIdId), dated now unless a date is given; a user ID without a status gets the new
     * status as its first one.
     */
    public void saveStatusChange(UserStatus newStatus, UserStatus originalStatus, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        if (originalStatus == null || originalStatus.getUserIdId() == null) {
            throw new ServiceException("Cannot change a user status. The user id is missing.");
        }
        if (newStatus.getStatusChangeDate() == null) {
            newStatus.setStatusChangeDate(new Date());
        }
        final UserStatus filter = new UserStatus();
        filter.setUserIdId(originalStatus.getUserIdId());
        if (updateMatching(newStatus, filter, connection) == 0) {
            newStatus.setUserIdId(originalStatus.getUserIdId());
            insert(newStatus, connection);
        }
        Logger.logInfo("Status of user id " + originalStatus.getUserIdId() + " set to " + newStatus.getUserStatusTypeId()
                + " by " + newStatus.getModifiedBy() + ".");
    }

    /**
     * Tells the user by mail that the new account is active. Without an address, or when sending
     * mails is not configured, it is only logged.
     *
     * @param orgName the organisation the account belongs to, named in the mail; may be null
     * @param email the user's address; may be null
     */
    public void notifyUser(String orgName, String email) throws ServiceException {
        String where = StringUtil.hasText(orgName) ? " of " + orgName : "";
        if (!StringUtil.hasText(email)) {
            Logger.logInfo("The new active account" + where + " has no e-mail address to notify.");
            return;
        }
        String subject = "Your account" + where + " is active";
        String html = "<p>Your account" + StringUtil.escapeXml(where) + " has been created and is active.</p>";
        if (requestContext.sendMail(email, subject, html, null, null)) {
            Logger.logInfo("Notified " + email + " of the new active account" + where + ".");
        }
    }

    /**
     * The first of the SecSign IDs whose user ID is active (user status type 1), or null.
     */
    public SecSignID findActiveSecSignId(SecSignID[] secSignIds, Connection connection) throws SQLException {
        for (SecSignID secSignId : secSignIds) {
            final UserStatus status = getUserStatus(connection, secSignId.getUserIdId());
            if (status != null && Long.valueOf(UserStatus.ACTIVE).equals(status.getUserStatusTypeId())) {
                return secSignId;
            }
        }
        return null;
    }
}
