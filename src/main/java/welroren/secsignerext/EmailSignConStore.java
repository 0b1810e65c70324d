package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 * Active signature conditions per organization. updateConditions deletes stored conditions missing
 * from the list, updates changed ones and inserts new ones. The list order sets each condition's
 * index, and every change or deletion is meant to be copied to EmailSignConHistoryStore first.
 */
public interface EmailSignConStore
{

	/**
	 * Updates all EmailSignCon Records for a given orgId. Deletes Records which
	 * are not included in the given list, and also updates Records where the
	 * field values in the database differ from those in the given list. (Note:
	 * Only the following database fields may be changed: description,
	 * conditionIndex, signatureMode)
	 * <p>
	 * Also inserts Records which are in the list, but which don't yet exist in
	 * the database.
	 * 
	 * @param list
	 *          The updated conditions
	 * @param orgId
	 *          Organization id of the conditions
	 * @param userId
	 *          Id of the user who inserts new conditions
	 * @return List of {@link EmailSignCon}s associated with the given orgId
	 * @throws DaoException
	 *           If updating the database fails
	 * @throws ServiceException
	 *           If updating the database fails
	 * @throws DatabaseException
	 *           When a database connection cannot be aquired
	 */
	public List<EmailSignCon> updateConditions(@NotNull List<ConditionInput> list, @NotNull Long orgId,
			@NotNull Long userId) throws DaoException, DatabaseException, ServiceException;

	/**
	 * Reads a list of {@link EmailSignCon} objects from the database and returns
	 * them sorted by the value in their conditionIndex fields.
	 * 
	 * @param orgId
	 *          Organization id to filter by
	 * @return The conditions of the organization
	 * @throws DaoException
	 *           If the database access fails
	 */
	public List<EmailSignCon> findSortedByOrgId(@NotNull Long orgId) throws DaoException;

	/**
	 * May return null when no condition matches the id, so callers must handle a missing
	 * condition.
	 */
	@Nullable
	EmailSignCon findById(Long id);

	/**
	 * Deletes all {@link EmailSignCon} records which match the given orgId.
	 * 
	 * @param orgId
	 *          Organization id to filter by
	 * @return The number of deleted records
	 * @throws ServiceException
	 *           If the deletion fails due to an unspecified reason
	 */
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException;

}
