package welroren.secsignerext;

import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.user.bo.UserId;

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

    /**
     * Checks the password of a PIN account. The account is looked up by its name in the org with
     * the short name, or without one in the org of the request. The stored password is the Base64
     * PBKDF2-HMAC-SHA256 hash (2048 iterations, 32 bytes) over the UTF-8 password and the Base64
     * salt, as for SecSign ID passwords. A valid check records the access time.
     *
     * @param authType how the PIN was presented, for the log (1 = HTTP basic authentication)
     * @return status 0 with the user id when valid; 1 for an unknown account or org, 2 for a wrong
     *         password
     */
    public ResPINAuthentication authenticate(Connection connection, String accountName, String password, String orgShortName,
            Long orgId, int authType) throws SQLException, ServiceException, DatabaseException {
        final ResPINAuthentication result = new ResPINAuthentication();
        final Long org = orgShortName == null ? orgId : requestContext.getOrgIdByShortName(orgShortName, connection);
        final Pin pin = org == null || accountName == null ? null : findByAccountName(connection, org, accountName);
        if (pin == null) {
            result.setStatusCode(1);
            result.setStatusMsg("Unknown PIN account '" + accountName + "'" + (orgShortName == null ? "" : " in '" + orgShortName + "'"));
            return result;
        }
        if (pin.getPassword() == null || pin.getSalt() == null || password == null || password.isEmpty()
                || !MessageDigest.isEqual(Base64Util.decode(pin.getPassword()), Pbkdf2Utils.deriveKey(new HmacSha256(new HashUtils()),
                        password.getBytes(StandardCharsets.UTF_8), Base64Util.decode(pin.getSalt()), 2048, 32))) {
            Logger.logWarning("Wrong password for PIN account " + pin.getId() + " (authentication type " + authType + ").");
            result.setStatusCode(2);
            result.setStatusMsg("Wrong password for PIN account '" + accountName + "'");
            return result;
        }
        final Pin access = new Pin();
        access.setLastAccess(new Date());
        final Pin filter = new Pin();
        filter.setId(pin.getId());
        updateMatching(access, filter, connection);
        result.setStatusCode(ResPINAuthentication.OK);
        result.setStatusMsg("OK");
        result.setUserIdId(pin.getUserIdId());
        return result;
    }

    /**
     * Sets a new PIN on the user's PIN account: a fresh salt and the hash as in authenticate. With
     * checkOldPin the request's old PIN must be the current one.
     */
    public void changePin(Connection connection, UserId userId, ReqChangePin request, boolean checkOldPin)
            throws SQLException, ServiceException, DatabaseException {
        final Pin pin = findByUserId(connection, userId.getId());
        if (pin == null) {
            throw new ServiceException("No PIN account for user id " + userId.getId() + ".");
        }
        if (checkOldPin && authenticate(connection, pin.getExtAccountName(), request.getOldPIN(), null, pin.getOrgId(), 0)
                .getStatusCode() != ResPINAuthentication.OK) {
            throw new ServiceException("Wrong old PIN for PIN account '" + pin.getExtAccountName() + "'.");
        }
        final byte[] salt = new byte[16];
        RequestContext.getSecureRandom().nextBytes(salt);
        final Pin update = new Pin();
        update.setSalt(Base64Util.encode(salt));
        update.setPassword(Base64Util.encode(Pbkdf2Utils.deriveKey(new HmacSha256(new HashUtils()),
                request.getNewPIN().getBytes(StandardCharsets.UTF_8), salt, 2048, 32)));
        final Pin filter = new Pin();
        filter.setId(pin.getId());
        updateMatching(update, filter, connection);
    }
}
