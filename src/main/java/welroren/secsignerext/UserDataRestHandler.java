/*
 * Stores profile data for a user found by email; only the update method works. After the data
 * right check, which answers 401, it reads email, names, mobile number, IBAN and signedtan from
 * the request. It looks up the user within the organisation by the lower-cased email and answers
 * 404 if none is found. It then updates the IdProfile rows that match that user's userIdId with
 * the given values.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class UserDataRestHandler
		extends RestRequest{


	private static final Set<Integer> WRITE_METHODS = UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods(){
		return WRITE_METHODS;
	}

	@Override
	protected void handleRequest(final RequestContext requestContext,
	                                   final Connection connection)
			throws RestException{
		throw methodNotAllowed();
	}

	@Override
	protected void handleUpdate(final RequestContext requestContext,
	                                  final Connection connection)
			throws RestException{
		final String rightId = "welroren.secsignid.rest.boss.v1.UserData";
		if(! hasDataRight(rightId)){
			throw new RestException("User '" + serverSession.getUserName()
					+ "' is not allowed to call REST request /rest/boss/v1/" + this.getSimpleClassName(), 401);
		}
		final String email = getRequestParam("email");
		final String name     = getRequestParam("name");
		final String surname     = getRequestParam("surname");
		final String mobilenumber  = getRequestParam("mobilenumber");
		final String iban  = getRequestParam("iban");
		final String signedtan  = getRequestParam("signedtan");

		final SecSignID userToAuthenticate =
				findSecSignIdInOrg(email.toLowerCase(), false, requestContext, connection);
		if(userToAuthenticate == null){
			throw new RestException("Email " + email + " is not registered", 404);
		}
		try{
			Logger.logSevere("Setting user data for " + email);
			IdProfileDao idProfileDao = new IdProfileDao(requestContext, getRequestContext());
			IdProfile idProfileCriteria = new IdProfile();
			idProfileCriteria.setUserIdId(userToAuthenticate.getUserIdId());

			IdProfile idProfile = new IdProfile();
			idProfile.setFirstName(name);
			idProfile.setLastName(surname);
			idProfile.setMobilPhoneNr(mobilenumber);
			idProfile.setIban(iban);
			// Any non-empty signedtan sets identityVerified to TRUE; an absent or empty one leaves
			// that field unset in the update object.
			if(signedtan != null && !signedtan.isEmpty()) {
				idProfile.setIdentityVerified(Boolean.TRUE);
			}
			// idProfile supplies the new values and idProfileCriteria, holding only the user's
			// userIdId, selects the rows; any exception becomes 500.
			idProfileDao.update(idProfile, idProfileCriteria, connection);
		}catch( final Exception e ){
			throw new RestException("Can't set user data", 500, e);
		}
	}

	@Override
	protected void handleDelete(final RequestContext requestContext,
	                                  final Connection connection)
			throws RestException{
		throw methodNotAllowed();
	}

}
