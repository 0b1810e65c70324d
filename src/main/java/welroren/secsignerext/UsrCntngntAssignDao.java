package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UsrCntngntAssign;

/**
 * DAO for assignments of users to a contingent. Each userIdId is expected to have at most one
 * assignment.
 */
public class UsrCntngntAssignDao extends BaseDao<UsrCntngntAssign> {
	
	public UsrCntngntAssignDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected UsrCntngntAssign newEntity() {
		return new UsrCntngntAssign();
	}

	/**
	 * Assigns a user to a contingent.
	 *
	 * @param assign the assignment; contingent and UserIdId must be set
	 * @param conn Conection for database
	 * @param versioning whether create and update times are set to now
	 * @throws SQLException if any
	 */
	public void insertAssignment(@NotNull UsrCntngntAssign assign, Connection conn, boolean versioning)
			throws DatabaseException, ServiceException, SQLException {
		Objects.requireNonNull(assign, "assign is null");
		Objects.requireNonNull(assign.getUserContingentId(), "userContingentId is null");
		Objects.requireNonNull(assign.getUserIdID(), "userIdId is null");

		insert(assign, conn, versioning);
		Logger.logInfo("Assigned UserIdId " + assign.getUserIdID() + " to UserContingent " + assign.getUserContingentId());
	}

	/**
	 * @param userIdId UserIdId of the assignation that is being searched for
	 * @param conn Conection for database
	 * @return Returns the UsrCntngntAssign for UserIdId {@code userIdId}, or null.
	 * @throws SQLException if any
	 */
	@Nullable
	public UsrCntngntAssign getAssignByUserId(@NotNull Long userIdId, Connection conn) throws SQLException {
		Objects.requireNonNull(userIdId, "UserIdId is null");

		final UsrCntngntAssign assignPattern = new UsrCntngntAssign();
		assignPattern.setUserIdID(userIdId);

		final List<UsrCntngntAssign> dbList = findMatching(assignPattern, conn);

		if (!dbList.isEmpty()) {
			// The list is known to be non-empty, so this branch holds exactly one entry.
			if (dbList.size() <= 1) {
				return dbList.get(0);

			} else {
				// More than one assignment is reported as an inconsistency instead of picking one
				// of them.
				throw new java.lang.IllegalStateException(
				"There should only be one UsrCntngntAssign object for UserIdId "
					+ userIdId + " but there are " + dbList.size());

			}

		} else {
			return null;
		}
	}
	
	/**
	 * @param userContingentId UserContingentId of the UsrCntngntAssigns to count
	 * @param confirmed whether the confirmed or the unconfirmed assignments are counted
	 * @param conn Conection for database
	 * @throws SQLException if any
	 * @return Returns the number of UserId <-> Contingent assignments of the contingent with the given confirmation.
	 */
	public long countConfirmed(@NotNull Long userContingentId, @NotNull Boolean confirmed, Connection conn) throws SQLException {
		Objects.requireNonNull(userContingentId, "userContingentId is null");
		Objects.requireNonNull(confirmed, "confirmed is null");

		final UsrCntngntAssign assignPattern = new UsrCntngntAssign();
		assignPattern.setUserContingentId(userContingentId);
		assignPattern.setConfirmed(confirmed);
		return countMatching(assignPattern, conn);
	}

	/**
	 * @param userContingentId UserContingentId of the UsrCntngntAssigns to be updated
	 * @param confirmed confirmed value to be set
	 * @param conn Conection for database
	 * @throws SQLException if any
	 * @return Returns the number of UserId <-> Contingent assignatins with UserContigentId {@code userContigentId} that have been updated.
	 */
	public long updateConfirmed(@NotNull Long userContingentId, @NotNull Boolean confirmed, Connection conn) throws SQLException {
		Objects.requireNonNull(userContingentId, "userContingentId is null");
		Objects.requireNonNull(confirmed, "confirmed is null");
		
		final UsrCntngntAssign assignPattern = new UsrCntngntAssign();
		assignPattern.setUserContingentId(userContingentId);
		final UsrCntngntAssign confirmedValue = new UsrCntngntAssign();
		confirmedValue.setConfirmed(confirmed);
		
		try {
			return updateMatching(confirmedValue, assignPattern, conn);
		} catch (DatabaseException | ServiceException e) {
			throw new SQLException("Cannot update the confirmation of contingent " + userContingentId + ": " + e.getMessage(), e);
		}

	}
	

	/**
	 * @param userContingentId The UserContingentId of all Assignments to load
	 * @param conn Conection for database
	 * @throws SQLException If any
	 * @return Returns all confirmations from UserIds with Contingent assignation given by {@code userContingentId} as Map<String, Object> of the form <br>
	 * 			{ userId1: <br>
	 * 			    { secSignId -> abc <br>
	 * 			      confirmed -> false } <br>
	 * 			  ... }
	 */
	@NotNull
	public Map<String, Object> getConfirmationsByContingent(@NotNull Long userContingentId, Connection conn) throws SQLException {
		Objects.requireNonNull(userContingentId, "userContingentId is null");
		
		final UsrCntngntAssign assignPattern = new UsrCntngntAssign();
		assignPattern.setUserContingentId(userContingentId);
		final List<UsrCntngntAssign> dbList = findMatching(assignPattern, conn);
		final Map<String, Object> confirmationsMap = buildConfirmationMap(dbList, conn);
		
		return confirmationsMap;
	}
	
	@NotNull
	private final Map<String, Object> buildConfirmationMap(@NotNull List<UsrCntngntAssign> list, Connection conn)
			throws SQLException {
		// Keys are userIdId strings. Each value maps secSignId to the SecSignID user name, and
		// confirmed to "true" or "false".
		final Map<String, Object> map = new HashMap<>();

		final PasswordService secSignIdBl = new PasswordService(this.requestContext, this.daoConfig);

		for (final UsrCntngntAssign usr : list) {
			// One findById per assignment, so the number of queries grows with the size of the
			// contingent.
			final SecSignID secSignID = secSignIdBl.findById(usr.getUserIdID(), conn);

			final Map<String, String> misc = new HashMap<>();

			misc.put("secSignId", secSignID.getUserName());
			misc.put("confirmed", usr.getConfirmed().toString());

			// An assignment with a repeated userIdId overwrites the earlier entry.
			map.put(usr.getUserIdID().toString(), misc);
		}

		return map;
	}

	/**
	 * @param userIdId UserIdId of the assignation to look for
	 * @param conn Connection to database
	 * @throws SQLException If any
	 * @return Returns a List<Long> containing the UserIdIds of all users assigned under the contingent group of {@code userIdId} or null if no contingent exists for {@code UserIdId}
	 * 
	 */
	@Nullable
	public List<Long> getUserIdsByContingent(@NotNull Long userIdId, Connection conn) throws SQLException {
		// getAssignByUserId performs the null check on userIdId. It also throws if the user has
		// more than one assignment.
		final UsrCntngntAssign assign = getAssignByUserId(userIdId, conn);

		if (assign != null) {
			final UsrCntngntAssign assignPattern = new UsrCntngntAssign();
			assignPattern.setUserContingentId(assign.getUserContingentId());

			final List<UsrCntngntAssign> dbList = findMatching(assignPattern, conn);

			// The result includes userIdId itself, because the user's own assignment carries this
			// contingent id.
			if (!dbList.isEmpty()) {
				return dbList.stream()
						.map(UsrCntngntAssign::getUserIdID)
						.collect(Collectors.toList());
			} 
		}

		// null, not an empty list, when the user has no assignment.
		return null;
	}
}
