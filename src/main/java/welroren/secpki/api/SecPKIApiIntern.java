package welroren.secpki.api;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.ReqSign;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.SecPkiSignResult;
import welroren.secsignerext.SecPkiSigningClient;
import welroren.secsignerext.ServiceException;

/**
 * The PKI API inside this server: requests are run in-process against the server's own database
 * and sign units instead of being sent to a PKI server over the network.
 */
public class SecPKIApiIntern {

	private final RequestContext requestContext;

	public SecPKIApiIntern(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/**
	 * Signs the documents of a signature request with a sign unit of the request's organization
	 * (its org short name, else the one of the server configuration, else the first organization).
	 *
	 * @param request the documents and the signer.
	 * @return the result with the status and the signed documents.
	 * @throws SecPKIApiException if the organization cannot be found or the database fails.
	 */
	public SecPkiSignResult sign(ReqSign request) throws SecPKIApiException {
		Connection connection = null;
		try {
			connection = requestContext.acquireConnection();
			String orgShortName = request.getOrgShortName();
			if (null == orgShortName) {
				orgShortName = requestContext.getServerConfig().getOrgShortName();
			}
			final Long orgId = null == orgShortName ? requestContext.getFirstOrgId(connection)
					: requestContext.getOrgIdByShortName(orgShortName, connection);
			if (null == orgId) {
				throw new SecPKIApiException(1200, "The organization " + (null == orgShortName ? "" : "'" + orgShortName + "' ")
						+ "of the signature request does not exist.");
			}
			final SecPkiSignResult result = new SecPkiSigningClient(requestContext, null).requestSignature(request, orgId, connection);
			if (0 == result.getStatusCode()) {
				requestContext.commit(connection);
			} else {
				requestContext.rollback(connection, null);
			}
			return result;
		} catch (SQLException | ServiceException e) {
			requestContext.rollback(connection, e);
			throw new SecPKIApiException(1, "The signature request failed: " + e.getMessage());
		} finally {
			requestContext.release(connection);
		}
	}
}
