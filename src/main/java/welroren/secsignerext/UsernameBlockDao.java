package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.mobile.bo.DeletedSecSignId;

/**
 * Data access for the block list of deleted SecSign ID names (DeletedSecSignId rows). Only a
 * SHA-256 hash of the lower-case name is stored, keyed together with the org.
 */
public class UsernameBlockDao extends BaseDao<DeletedSecSignId> {

    public UsernameBlockDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected DeletedSecSignId newEntity() {
        return new DeletedSecSignId();
    }

    /**
     * The stored form of a name: the hex SHA-256 hash of the trimmed lower-case name.
     */
    static String hashUsername(String userName) {
        return HashUtils.toHex(HashUtils.hash(userName.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Puts the name on the block list of the org; a name already listed gets the new date and reason.
     */
    public void blockUsername(String userName, Long orgId, String reason, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final DeletedSecSignId blocked = new DeletedSecSignId();
        blocked.setOrgId(orgId);
        blocked.setUserNameHash(hashUsername(userName));
        blocked.setDateDeleted(new Date());
        blocked.setDeleteReason(reason);
        save(blocked, connection);
    }

    /**
     * Whether the name is on the block list of the org.
     */
    public boolean isBlocked(String userName, Long orgId, Connection connection) throws SQLException {
        final DeletedSecSignId filter = new DeletedSecSignId();
        filter.setOrgId(orgId);
        filter.setUserNameHash(hashUsername(userName));
        return countMatching(filter, connection) > 0;
    }
}
