/*
 * Lists, shows and deletes the external users of the caller's organisation. A GET with no URL
 * parameter returns every user keyed by ID, and a GET with one ID returns that user's attributes.
 * A DELETE with one parameter, read as an ID array, removes each user's ident data and then the
 * user record, and commits once at the end. Each operation first checks its own data right and
 * answers 403 without it. Updates do nothing, and getEmptyHtml renders the stored result only for
 * the list view.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.ExternalUser;

public class ExternalUserHandler extends WorkflowSignatureBase {



	@Override
	protected void  handleRequest(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {

		// The parameter count picks the view: one means a single user's details, zero means the
		// full list, and anything else throws.
		if(getParamCount()==1) {

			this.result = getExternalUserDetails(getLongParam(0),reqCtxt,conn);

		} else if (getParamCount()==0){

			this.result = getExternalUserList(reqCtxt,conn);

		} else {
			throw wrongParameterCount();
		}
	}


	@Override
	protected void handleUpdate(final RequestContext reqCtxt, final Connection conn) {

	}


	@Override
	protected void handleDelete(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {

		if(getParamCount()==1) {

			deleteExternalUserData(this.getLongArrayParam(0),reqCtxt,conn);

		} else {

			throw wrongParameterCount();
		}

	}


	private final Map<String,Object> getExternalUserDetails(final Long userId, final RequestContext reqCtxt, final Connection conn) throws RestException, SQLException, ServiceException {

		// The right is checked before the DAO is created, so a caller without the right never
		// reaches the database.
		if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails")) 
			throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to get details of an external user.", HttpURLConnection.HTTP_FORBIDDEN);

		ExternalUserDao2 externalUserDao2 = new ExternalUserDao2(reqCtxt,getRequestContext());

		final ExternalUser externalUserFromDb = externalUserDao2.getById(userId,conn);

		Map<String, Object> byId = toExternalUserMap(externalUserFromDb);

		return byId;	

	}

	private final Map<String,Object> getExternalUserList(final RequestContext reqCtxt, final Connection conn) throws RestException, SQLException, ServiceException {

		if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList")) 
			throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to get list of external user.", HttpURLConnection.HTTP_FORBIDDEN);

		ExternalUserDao2 externalUserDao2 = new ExternalUserDao2(reqCtxt,getRequestContext());

		List<ExternalUser> listByOrgId = externalUserDao2.listByOrgId(getOrgId(), conn);

		Map<String, Object> userList = new HashMap<String,Object>();

		for (ExternalUser externalUser : listByOrgId) {

			// Keys are the IDs as strings; a user with ID 42 is stored under "42", and each ID
			// appears at most once.
			userList.put(externalUser.getId().toString(), toExternalUserMap(externalUser));
		}

		return userList;
	}


	private final void deleteExternalUserData(final Long[] userIds, final RequestContext reqCtxt, final Connection conn) throws RestException, ServiceException, SQLException {

		if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData")) 
			throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to delete adat of external user.", HttpURLConnection.HTTP_FORBIDDEN);

		// A null ID array returns without a commit, but only after the right has been checked, so
		// an unauthorised caller still gets 403.
		if(userIds == null) return;

		Long orgId = getOrgId();

		IdentifiedUserService identDataService = ServiceLocator.getInstance().getService(IdentifiedUserService.class);
		ExternalUserDao2 externalUserDao2 = new ExternalUserDao2(reqCtxt,getRequestContext());

		// Per user, dependent ident data is removed before the external user record, whose org ID
		// is its only organisation membership. The commit happens only after all users are
		// processed, so an exception on one user skips it.
		for (Long userId : userIds) {

			ExternalUser external = externalUserDao2.getById(userId, conn);
			// Ident data is deleted through the organisation-wide service by the ID read back from
			// the DAO, so an unknown ID fails here before anything is removed for it.
			identDataService.deleteExternalUserData(orgId, external.getId());
			externalUserDao2.deleteExternalUser(external.getId(), orgId, conn);
		}

		ServiceLocator.getInstance().getTransaction().commit();
	}


	/** The external user's set attributes by lower-case attribute name. */
	private static Map<String, Object> toExternalUserMap(final ExternalUser externalUser) {
		return BaseDao.toMap(externalUser);
	}

	private static final Set<Integer> allowedMethodsWithDelete = READ_DELETE_METHODS;

	@Override
	public Set<Integer> getAllowedMethods() {
		
		return allowedMethodsWithDelete;
	}

	@Override
	public StringBuilder getEmptyHtml() {

		if (hasUrlParams()) {
			// With a URL parameter present, a single-user request, no HTML is rendered; only the
			// list result is rendered as a map named externaluser.
			return null;
		} 

		return renderMap(this.result, "externaluser", true);
	}

}
