package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.log.bo.SecPKILogLevel;

/**
 * DAO for SecPKILogLevel operations.
 */
public class SecPkiLogLevelService extends BaseDao<SecPKILogLevel> {

	/**
	 * Proxy class creation.
	 *
	 * @param a_requestContext Proxy class execution context.
	 * @param a_daoConfig      Proxy class execution configuration.
	 */
	public SecPkiLogLevelService(RequestContext a_requestContext, DaoConfig a_daoConfig) {
		super(a_requestContext, a_daoConfig);
	}

	@Override
	protected SecPKILogLevel newEntity() {
		// A new SecPKILogLevel for BaseDao to fill.
		return new SecPKILogLevel();
	}

	@Override
	public void save(@NotNull SecPKILogLevel secPKILogLevel, Connection connection)
			throws DatabaseException, ServiceException, SQLException, MaxLengthException {

		// checkInstance throws for a wrong type and otherwise returns true, so save either stores
		// the object or throws ServiceException.
		if (checkInstance(secPKILogLevel, connection)) {
			super.save(secPKILogLevel, connection);
		}
	}

	/**
	 * null is rejected too, since instanceof is false for null.
	 */
	public static boolean checkInstance(BusinessObject a_bo, Connection a_conn) throws ServiceException {
		final String cobj_msg = "Object provided is not an instance of SecPKILogLevel.";

		// check type of object
		if (!(a_bo instanceof SecPKILogLevel)) {
			throw new ServiceException(cobj_msg);
		}

		return true;
	}
}
