package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.UsrCrtNameAttr;

/**
 * DAO class for the welroren.dave.bo.UsrCrtNameAttr Entity: the name attributes (by OID) allowed
 * in the subject of user certificates. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class UserCertNameAttrDao extends BaseDao<UsrCrtNameAttr> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public UserCertNameAttrDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected UsrCrtNameAttr newEntity() {
		return new UsrCrtNameAttr();
	}

	/**
	 * The name attributes matching the query's search condition, in which an empty name or OID
	 * matches any; sorted by name when the query asks for ascending order.
	 */
	public List<UsrCrtNameAttr> find(UsrCrtNameAttr query, Connection connection) throws SQLException {
		final UsrCrtNameAttr pattern = new UsrCrtNameAttr();
		final UsrCrtNameAttr condition = query.getSearchCondition();
		if (null != condition) {
			if (null != condition.getName() && !condition.getName().isEmpty()) {
				pattern.setName(condition.getName());
			}
			if (null != condition.getOid() && !condition.getOid().isEmpty()) {
				pattern.setOid(condition.getOid());
			}
		}
		if (query.isOrderAscending()) {
			pattern.setOrderBy("name ASC");
		}
		return findMatching(pattern, connection);
	}
}
