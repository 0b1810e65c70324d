package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.SecSignID;

/**
 * Checks the access token a device of a SecSign ID sends with a request (request parameter
 * "accesstoken") against the access tokens issued to that SecSign ID (AccessToken rows).
 */
public final class DeviceTokenHelper {

    private DeviceTokenHelper() {
    }

    /**
     * Passes when the token is one issued to the SecSign ID and has not expired (a token without
     * expiry date does not expire); otherwise the request is refused with 403.
     *
     * @param secSignId the SecSign ID the device belongs to
     * @param clientName the client the token is checked for, named in the messages
     * @param token the access token sent with the request
     * @param session the session of the request, named in the messages
     */
    public static void verifyAccessToken(SecSignID secSignId, String clientName, String token, ServerSession session,
            Connection connection) throws RestException, SQLException {
        final String caller = session != null ? session.getDisplayName() : null;
        if (StringUtil.isNullOrEmpty(token)) {
            throw new RestException("User '" + caller + "' gave no access token of the " + clientName + " of SecSign ID '"
                    + secSignId.getUserName() + "'.", 403);
        }
        final AccessToken filter = new AccessToken();
        filter.setSecSignIdId(secSignId.getId());
        filter.setToken(token);
        final AccessToken found = DaoFactory.getDao(AccessTokenDao.class).findFirstMatching(filter, connection);
        if (found == null || (found.getExpireDate() != null && found.getExpireDate().before(new Date()))) {
            throw new RestException("The access token of the " + clientName + " given by user '" + caller
                    + "' is unknown or has expired for SecSign ID '" + secSignId.getUserName() + "'.", 403);
        }
    }
}
