package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;

/** Handler for searching for users by their email address.
 * The user name of the first found user is returned. Otherwise an empty map will be returned.
 */
public class EmailUserSearchHandler extends RestRequest{

	@Override
	protected Set<Integer> getAllowedMethods() {
		return READ_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		if (hasRequestParam("email")) {
		    final String email = getRequestParam(new String[] {"email"});
			
		    if (StringUtil.hasText(email)) {
	            result = findUserByEmail(email, requestContext, connection);
		    }
		}
	}
	
	/** Finds a SecSign ID by searching for its email.
	 * 
	 * @param email Email of the user.
	 * @param requestContext RequestContext.
	 * @param connection SQL connection.
	 * @return Empty Map or filled Map if a registered user is found.
	 * @throws RestException 
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	private final Map<String, Object> findUserByEmail(@NotNull String email, final RequestContext requestContext, final Connection connection)
	        throws RestException, ServiceException, SQLException {
	    if (!checkAuthorized(Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER), requestContext)) {
	        // If not an ident service worker: enforce not null
	        Objects.requireNonNull(email, "Cannot search for registered user. Given email must not be null.");
	    }
	    // Search for User in DB
	    final AllSecSignIdUseDao allSecSignIdUseDao = DaoFactory.getDaoWithContext(AllSecSignIdUseDao.class,
	            getRequestContext());
	    final AllSecSignIDUse allSecSignIDUse = new AllSecSignIDUse();
	    allSecSignIDUse.setUserStatusTypeId(7L);
	    allSecSignIDUse.setEmailAddress(email);
	    try {
	        final List<AllSecSignIDUse> listAllSecSignIdUses = allSecSignIdUseDao.findMatching(allSecSignIDUse, connection);
	        final Map<String, Object> resultMap = new HashMap<>();
	        if (listAllSecSignIdUses != null && listAllSecSignIdUses.size() >= 1) {
	            // Get user information
                final SecSignID secSignIdInformation = loadSecSignIdById(listAllSecSignIdUses.get(0).getUserIdId(),
                        requestContext, connection);
                // Write username to result map
                resultMap.put("username", secSignIdInformation.getUserName());
	        }
	        return resultMap;
	    } catch (final SQLException sqle) {
	        throw new RestException("Could not search for user with the email: " + email, sqle);
	    }
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		throw methodNotAllowed();	
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		throw methodNotAllowed();
	}
}
