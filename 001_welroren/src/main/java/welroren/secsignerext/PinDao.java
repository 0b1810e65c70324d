package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * Data access for PIN accounts (Pin rows: orgId, userIdId, extAccountName, password hash, salt).
 * A PIN account belongs to one user id; its account name is unique within its org.
 */
public class PinDao extends BaseDao<Pin> {

    public PinDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected Pin newEntity() {
        return new Pin();
    }

    /**
     * Returns the PIN account of the user id in the org, or null.
     */
    public Pin getPin(Long userIdId, Long orgId, Connection connection) throws SQLException {
        final Pin filter = new Pin();
        filter.setUserIdId(userIdId);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    public Pin findPin(Long userIdId, Long orgId, Connection connection) throws SQLException {
        return getPin(userIdId, orgId, connection);
    }

    public Pin findPinByUserId(Long userIdId, Long orgId, Connection connection) throws SQLException {
        return getPin(userIdId, orgId, connection);
    }

    public Pin findByUserIdAndOrg(Long userIdId, Long orgId, Connection connection) throws SQLException {
        return getPin(userIdId, orgId, connection);
    }

    /**
     * Returns the PIN account of the user id, or null.
     */
    public Pin findByUserId(Connection connection, Long userIdId) throws SQLException {
        return userIdId == null ? null : getPin(userIdId, null, connection);
    }

    public Pin getPinByUserId(Connection connection, Long userIdId) throws SQLException {
        return findByUserId(connection, userIdId);
    }

    /**
     * Returns the PIN account of the org with this account name, or null.
     */
    public Pin findByAccountName(Connection connection, Long orgId, String accountName) throws SQLException {
        final Pin filter = new Pin();
        filter.setOrgId(orgId);
        filter.setExtAccountName(accountName);
        return findFirstMatching(filter, connection);
    }

    public boolean accountExists(Connection connection, Long orgId, String accountName) throws SQLException {
        return findByAccountName(connection, orgId, accountName) != null;
    }

    public List<Pin> findByPattern(Pin filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    public List<Pin> find(Pin filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    public long countByPattern(Pin filter, Connection connection) throws SQLException {
        return countMatching(filter, connection);
    }

    public void insertPin(Pin pin, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(pin, connection);
    }

    public long deletePin(Pin filter, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the PIN account of the user id.
     */
    public long deletePin(Long userIdId, Connection connection) throws ServiceException, SQLException {
        final Pin filter = new Pin();
        filter.setUserIdId(userIdId);
        return deleteMatching(filter, connection);
    }
}
