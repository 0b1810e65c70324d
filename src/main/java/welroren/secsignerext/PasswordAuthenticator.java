package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Checks the password of a user, either against the password stored for the SecSign ID or, when
 * an LDAP directory of the org is named, by a bind at that directory. Used as a helper request
 * (createRequest) by handlers that ask for the password again, e.g. for workflow step access or
 * signature approval; it serves no REST call of its own.
 */
public class PasswordAuthenticator extends RestRequest {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return UPDATE_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext ctx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleUpdate(RequestContext ctx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext ctx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	/**
	 * Checks the password of the user.
	 *
	 * @param loginName          the login name of the user (SecSign ID name, or account name at the LDAP directory)
	 * @param password           the password given
	 * @param orgId              the org of the user and of the LDAP directory
	 * @param alertWrongPassword whether a wrong password is logged as a warning
	 * @param required           whether a missing SecSign ID or LDAP directory is an error rather than a wrong password
	 * @param ldapServerId       id of the LDAP directory to bind at, or null to check the stored password
	 * @param allowEmpty         whether a SecSign ID without password is accepted with no password given
	 * @return whether the password is correct
	 */
	public boolean authenticatePassword(final String loginName, final String password, final Long orgId,
			final boolean alertWrongPassword, final boolean required, final Long ldapServerId, final boolean allowEmpty,
			final RequestContext ctx, final Connection conn) throws RestException, SQLException {
		if (loginName == null) {
			Logger.logWarning("No login name given to check a password (" + getPackagePath() + ").");
			return false;
		}
		boolean correct;
		if (ldapServerId != null) {
			final SecSignLdapConnector connector;
			try {
				connector = new ExtLdapDirMetadata(ctx, getRequestContext()).findConnector(ldapServerId, orgId, required, conn);
			} catch (ServiceException e) {
				throw new RestException("Cannot load the LDAP directory " + ldapServerId + " to check the password of '"
						+ loginName + "': " + e.getMessage(), 500, e);
			}
			if (connector == null) {
				Logger.logWarning("No LDAP directory " + ldapServerId + " in org " + orgId + " to check the password of '" + loginName + "'.");
				return false;
			}
			try {
				// the bind fails for a wrong password; it also fails without a valid licence
				final String ldapName = connector.authenticateUser(loginName, password);
				Logger.logInfo("Password of '" + loginName + "' (" + ldapName + ") confirmed by the LDAP directory " + ldapServerId + ".");
				correct = true;
			} catch (ServiceException | ParseException e) {
				Logger.logInfo("Password check of '" + loginName + "' at the LDAP directory " + ldapServerId + " failed: " + e.getMessage());
				correct = false;
			}
		} else {
			final SecSignID secSignId = findSecSignId(loginName, orgId, required, ctx, conn);
			try {
				correct = getSecSignIdBl().checkPassword(secSignId, password, allowEmpty, conn);
			} catch (SecSignIdException e) {
				throw new RestException("Cannot verify the password of '" + loginName + "': " + e.getMessage(), 500, e);
			}
		}
		if (!correct && alertWrongPassword) {
			Logger.logWarning("Wrong password given for '" + loginName + "' (" + getPackagePath() + ").");
		}
		return correct;
	}
}
