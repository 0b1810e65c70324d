package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.SigDocOverHash;

/**
 * DAO class for the welroren.secpki.bo.SigDocOverHash business object: the hashes over signed
 * documents and their tree. The row with ID {@link SigDocOverHash#ID} is the master record the
 * first org gets; it is no hash entry. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class SigDocOverHashDao extends BaseDao<SigDocOverHash> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SigDocOverHashDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SigDocOverHash newEntity() {
		return new SigDocOverHash();
	}

	/**
	 * Counts the hash entries matching the pattern; the master record does not count.
	 */
	public long count(SigDocOverHash pattern, Connection connection) throws SQLException {
		try {
			pattern.addCondition(pattern.getIdName(), 11, SigDocOverHash.ID);
		} catch (DatabaseException e) {
			throw new SQLException("Cannot leave the master record out of the count: " + e.getMessage(), e);
		}
		return countMatching(pattern, connection);
	}
}
