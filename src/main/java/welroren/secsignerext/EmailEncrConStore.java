package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Active encryption conditions per organization. The order of the input list to updateConditions
 * sets each condition's index. Inputs with an empty value are dropped and their stored conditions
 * deleted. Every change or deletion first copies the old state into EmailEncrConHistoryStore.
 */
public interface EmailEncrConStore
{

	/**
	 * Updates all EmailEncrCon Records for a given orgId. Deletes Records which
	 * are not included in the given list, and also updates Records where the
	 * field values in the database differ from those in the given list. (Note:
	 * Only the following database fields may be changed: description,
	 * conditionIndex, encryptionMode)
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
	 * @return List of {@link EmailEncrCon}s associated with the given orgId
	 * @throws DaoException
	 *           If updating the database fails
	 * @throws ServiceException
	 *           If updating the database fails
	 * @throws DatabaseException
	 *           When a database connection cannot be aquired
	 */
	public List<EmailEncrCon> updateConditions(@NotNull List<EncrConditionInput> list, @NotNull Long orgId,
			@NotNull Long userId) throws DaoException, DatabaseException, ServiceException;

	/**
	 * Reads a list of {@link EmailEncrCon} objects from the database and returns
	 * them sorted by the value in their conditionIndex fields.
	 * 
	 * @param orgId
	 *          Organization id to filter by
	 * @return The conditions of the organization
	 * @throws DaoException
	 *           If the database access fails
	 */
	public List<EmailEncrCon> findSortedByOrgId(@NotNull Long orgId) throws DaoException;

	/**
	 * Deletes all {@link EmailEncrCon} records which match the given orgId.
	 * 
	 * @param orgId
	 *          Organization id to filter by
	 * @return The number of deleted records
	 * @throws ServiceException
	 *           If the deletion fails due to an unspecified reason
	 */
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException;

}
