package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailEncrConServiceImpl implements EmailEncrConStore
{

	@Injected
	private EmailEncrConRepository repository;
	@Injected
	private EmailEncrConHistoryStore historyStore;

	@Override
	public List<EmailEncrCon> updateConditions(@NotNull final List<EncrConditionInput> records,
			@NotNull final Long orgId, @NotNull final Long userId)
			throws DaoException, DatabaseException, ServiceException
	{
		Objects.requireNonNull(records, "Cannot update condition list: list is null");
		Objects.requireNonNull(orgId, "Cannot update condition list: orgId is null");
		Objects.requireNonNull(userId, "Cannot update condition list: userIdId is null");

		// read active EmailEncrCons from database
		EmailEncrCon template = new EmailEncrCon();
		// The same template is reused for the final read. The returned list is therefore every
		// condition of the organization after the update, in repository order, not sorted by
		// index.
		template.setOrgId(orgId);
		// Collectors.toMap throws IllegalStateException if two stored rows share an id.
		final Map<Long, EmailEncrCon> oldEntries = repository.findMatching(template).stream()
				.collect(Collectors.toMap(EmailEncrCon::getId, Function.identity()));

		// remove invalid conditions from list
		final List<EncrConditionInput> validUpdates = records.stream()
				.filter(eec -> !StringUtil.isNullOrEmpty(eec.getDescription())).collect(Collectors.toList());

		// remove outdated conditions from database
		deleteRemovedConditions(oldEntries.values(),
				validUpdates.stream().map(EncrConditionInput::getId).collect(Collectors.toList()));

		// Deletion has already run at this point. Inputs dropped for an empty value count as
		// removed, so their stored conditions are gone.
		List<EmailEncrCon> insertList = new ArrayList<>();
		// insert new conditions and update existing ones
		for (int i = 0; i < validUpdates.size(); i++)
		{
			final EncrConditionInput currentUpdateInput = validUpdates.get(i);
			final EmailEncrCon currentUpdate = currentUpdateInput.toCondition();

			if (currentUpdate.getId() == null)
			{
				// this is a new entry, mark for insertion
				currentUpdate.setOrgId(orgId);
				currentUpdate.setRefId(userId);
				// The index is the position in the filtered list. For example, inputs [a, "", b]
				// give b index 1, not 2.
				currentUpdate.setConditionIndex(i);

				insertList.add(currentUpdate);
			}
			else
			{
				// An id not stored for this organization is rejected here, after deletions have
				// already been made.
				final EmailEncrCon oldEntry = oldEntries.getOrDefault(currentUpdate.getId(), null);
				if (oldEntry == null)
				{
					// updated record not found in database
					throw new ServiceException(
							"Error while trying to update EmailEncrCon: Update provided a condition with id "
									+ currentUpdate.getId() + ", but id was not found in the database");
				}
				updateCondition(oldEntry, currentUpdate, i);

			}
		}
		// New conditions are saved in one batch after all updates. An exception in the loop skips
		// this, while the deletions and updates already made stay in place.
		repository.saveAll(insertList);

		return repository.findMatching(template);
	}

	/**
	 * Takes an existing {@link EmailEncrCon} from the database, updates it in the
	 * database and stores the old database state in a
	 * {@link welroren.secpki.bo.EmailEncrConHist} object in the database.
	 * Nothing is done if no value has changed.
	 * 
	 * @param oldCondition
	 *          The condition as stored in the database
	 * @param newCondition
	 *          The condition with the updated values
	 * @param conditionIndex
	 *          The new index of the condition
	 * @throws ServiceException
	 *           If saving into history or updating the database entry fails.
	 */
	private void updateCondition(@NotNull EmailEncrCon oldCondition, @NotNull EmailEncrCon newCondition,
			final int conditionIndex) throws ServiceException
	{
		Objects.requireNonNull(oldCondition, "updateCondition: oldCondition must not be null");
		Objects.requireNonNull(newCondition, "updateCondition: newCondition must not be null");

		if (conditionIndex < 0)
		{
			throw new ServiceException("Could not update encryption condition: given index " + conditionIndex
					+ " cannot be negative");
		}

		// set fields that have changed
		final EmailEncrCon changes = new EmailEncrCon();
		// A null field in changes means "unchanged". getDescription and getEncryptionMode of
		// newCondition must not be null, or equals throws a NullPointerException.
		changes.setDescription(newCondition.getDescription().equals(oldCondition.getDescription()) ? null
				: newCondition.getDescription());
		// Boxing the index lets equals compare it with the stored value. A null stored index
		// counts as changed.
		changes.setConditionIndex(Integer.valueOf(conditionIndex).equals(oldCondition.getConditionIndex())
				? null : Integer.valueOf(conditionIndex));
		changes.setEncryptionMode(newCondition.getEncryptionMode().equals(oldCondition.getEncryptionMode())
				? null : newCondition.getEncryptionMode());

		if (changes.getDescription() == null && changes.getConditionIndex() == null
				&& changes.getEncryptionMode() == null)
		{
			// nothing has changed
			Logger.logTrace(
					"Will not update EmailEncrCon " + oldCondition.getId() + " because no value was changed");
			return;
		}

		// insert old entry into history table
		try
		{
			// History is written before the update, so a failed update still leaves a history row.
			historyStore.save(oldCondition);
		}
		catch (DaoException e)
		{
			throw new ServiceException(
					"Error while trying to write encryption condition with id " + oldCondition.getId()
							+ " into history",
					e);
		}

		// update existing entry in database
		EmailEncrCon updateKey = new EmailEncrCon();
		// Matching by id alone writes only the non-null fields of changes, and only to that one
		// row.
		updateKey.setId(oldCondition.getId());
		try
		{
			Logger.logTrace("Updating encryption condition with id " + oldCondition.getId());
			repository.updateMatching(updateKey, changes);
		}
		catch (DaoException e)
		{
			throw new ServiceException(
					"Error while trying to update encryption condition with id " + oldCondition.getId(), e);
		}
	}

	/**
	 * Compares the given list of current database entries with the given list of
	 * updated records and deletes all elements of the former list for which there
	 * is no element with the same id in the latter list.
	 * <p>
	 * Each deleted element is inserted into the history table of EmailEncrCon.
	 * 
	 * @param currentEmailEncrCons
	 *          List of current database entries relevant to the update
	 * @param updateIds
	 *          List of ids of updated elements
	 * @throws ServiceException
	 *           When deletion fails
	 */
	private void deleteRemovedConditions(@NotNull final Collection<EmailEncrCon> currentEmailEncrCons,
			@NotNull final List<Long> updateIds) throws ServiceException
	{
		Objects.requireNonNull(currentEmailEncrCons,
				"deleteRemovedConditions: currentEmailEncrCons must not be null");
		Objects.requireNonNull(updateIds, "deleteRemovedConditions: updatedConditions must not be null");

		// find conditions to be deleted
		final List<EmailEncrCon> deleteConditionList = currentEmailEncrCons.stream()
				.filter((ee) -> !updateIds.contains(ee.getId())).collect(Collectors.toList());

		// With nothing to delete, neither history nor the table is touched.
		if (deleteConditionList.isEmpty())
		{
			return;
		}
		final Set<Long> deleteIdSet = deleteConditionList.stream().map(EmailEncrCon::getId)
				.collect(Collectors.toSet());

		Logger.logTrace("Remove deleted encryption conditions from database with ids " + deleteIdSet);

		// try to store deleted conditions into history table and delete from real
		// table in database
		try
		{
			// History is written before the delete. If the delete fails, the history rows remain.
			historyStore.saveAll(deleteConditionList);
			EmailEncrCon deleteKey = new EmailEncrCon();
			// match all records whose id is in the given set
			deleteKey.addCondition("emailEncrConId", 12, deleteIdSet);
			repository.deleteMatching(deleteKey);
		}
		catch (DatabaseException | DaoException e)
		{
			throw new ServiceException("Could not remove deleted encryption conditions from the database", e);
		}

	}

	@Override
	public List<EmailEncrCon> findSortedByOrgId(@NotNull final Long orgId) throws DaoException
	{
		Objects.requireNonNull(orgId, "Cannot get sorted list: orgId is null");
		EmailEncrCon template = new EmailEncrCon();
		template.setOrgId(orgId);
		// The sort clause travels in the template's code field, and this is what makes the result
		// sorted by conditionIndex.
		template.setCode("conditionIndex ASC");
		return repository.findMatching(template);
	}

	@Override
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "Cannot delete all EmailEncrCon objects for null orgId");
		EmailEncrCon entity = new EmailEncrCon();
		entity.setOrgId(orgId);
		try
		{
			return repository.deleteMatching(entity);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not delete EmailEncrCon objects for orgId " + orgId, e);
		}
	}

}
