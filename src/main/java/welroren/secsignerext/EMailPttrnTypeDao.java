/*
 * Data access for EMailPttrnType rows, built on BaseDao: newEntity supplies the blank instance the
 * base class fills, findAll passes straight through, and insert guards the base insert. insert
 * first requires a non-null object with an ID, then counts existing rows sharing that ID and
 * refuses duplicates, and only then writes, turning a DatabaseException into a ServiceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPttrnType;

/**
 * DAO class for the welroren.bo.EMailPttrnType Entity. Utilizes BaseDao. Implements CRUD Operations, easier to maintain and
 * generalized DAO methods from BaseDao with convenience methods
 *
 */
public class EMailPttrnTypeDao extends BaseDao<EMailPttrnType> {

	public EMailPttrnTypeDao(RequestContext ctx, DaoConfig daoConfig) {
		super(ctx, daoConfig);
	}

	@Override
	protected EMailPttrnType newEntity() {
		// Must return a fresh object on each call, because it is the blank instance BaseDao fills.
		return new EMailPttrnType();
	}

	@NotNull
	public List<EMailPttrnType> findAll(Connection con) throws SQLException {
		return super.findAll(con);
	}

	public void insert(@NotNull EMailPttrnType t, Connection con)
			throws SQLException, ServiceException, MaxLengthException {
		Objects.requireNonNull(t, "Cannot insert EMailPttrnType. Given type must not be null.");
		// Probe carrying only the ID, so the count below checks just for an existing row with that
		// ID.
		final EMailPttrnType obj = new EMailPttrnType();
		obj.setEMailPttrnTypeId(t.getEMailPttrnTypeId());
		// The null check comes first, so countMatching is never run with an empty ID probe.
		if (t.getEMailPttrnTypeId() != null && this.countMatching(obj, con) > 0) {
			throw new ServiceException("Cannot insert EMailPttrnType. Given type already exists.");
		} else if (t.getEMailPttrnTypeId() == null) {
			// A missing ID is rejected here rather than left to the database.
			throw new MaxLengthException(t,
					"Cannot insert EMailPttrnType. Given type must have an ID.");
		}
		try {
			super.insert(t, con);
		} catch (DatabaseException e) {
			// The DatabaseException is kept as the cause, so the original database error stays
			// available to callers.
			throw new ServiceException("Cannot insert EMailPttrnType " + t.getEMailPttrnTypeId() + ".", e);
		}
	}
}
