package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.SecSignature;

/**
 * DAO class for the welroren.bo.SecSignature Entity: the signatures the server made, each with its signed document.
 * Utilizes BaseDao; deleting by filter (an org's or a user's signatures) is BaseDao.deleteMatching.
 *
 * @see BaseDao
 */
public class SecPkiSigningClient extends BaseDao<SecSignature> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SecPkiSigningClient(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SecSignature newEntity() {
		return new SecSignature();
	}

	/**
	 * Stores a new signature row; the signature gets its generated ID. The caller commits.
	 *
	 * @param signature
	 *          The signature with its document, types and hash reference.
	 * @param versioning
	 *          Whether the row's create and update times are set to now.
	 * @param orgId
	 *          The org the signature belongs to, used when the signature names none.
	 * @param connection
	 *          The database connection.
	 */
	public void saveSignature(SecSignature signature, boolean versioning, Long orgId, Connection connection)
			throws DatabaseException, ServiceException, SQLException {
		if (null == signature.getOrgId()) {
			signature.setOrgId(orgId);
		}
		insert(signature, connection, versioning);
		Logger.logInfo("Stored signature " + idOf(signature) + " of org " + signature.getOrgId());
	}
}
