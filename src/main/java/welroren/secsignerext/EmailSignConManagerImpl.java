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
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;

/**
 * Implementation of {@link EmailSignConStore} so that the server knows
 * which conditions for email signing exist
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailSignConManagerImpl implements EmailSignConStore {
    @Injected private EmailSignConRepository emailSignConDao;
    @Injected private EmailSignConHistoryStore conditionHistoryDao;
    @Injected private RequestContext sessionProvider;

    /**
     * Replaces the stored conditions of orgId with the given list. Inputs with an empty
     * description are dropped first. Stored conditions whose id is not among the remaining inputs
     * are deleted. Inputs that carry an id are updated in place, and inputs without an id are
     * saved after the loop. For inputs [A(id 5), B(blank, id 7), C(no id)], A gets index 0, C is
     * inserted with index 1, and row 7 is deleted.
     */
    @Override
    public List<EmailSignCon> updateConditions(@NotNull List<ConditionInput> conditionInputs, @NotNull Long orgId,
                                               @NotNull Long userIdId)
            throws DaoException, DatabaseException, ServiceException {

        Objects.requireNonNull(conditionInputs, "Cannot update condition list: list is null");
        Objects.requireNonNull(orgId, "Cannot update condition list: orgId is null");
        Objects.requireNonNull(userIdId, "Cannot update condition list: userIdId is null");

        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);

        // Only conditions of this orgId end up in the map. Collectors.toMap throws
        // IllegalStateException if two stored rows share an id.
        Map<Long, EmailSignCon> currentConditions = emailSignConDao.findMatching(con).stream()
                .collect(Collectors.toMap(BusinessObject::getId, Function.identity()));

        // Skip conditions without a description
        List<ConditionInput> nonEmptyConditions = conditionInputs.stream()
                .filter(conditionInput -> !StringUtil.isNullOrEmpty(conditionInput.getDescription()))
                .collect(Collectors.toList());

        // Delete conditions that are no longer contained in the list
        deleteRemovedConditions(currentConditions.values(), nonEmptyConditions.stream()
                .map(ConditionInput::getId)
                .collect(Collectors.toList()));

        // New conditions are collected here and saved in one saveAll call after every existing
        // condition has been updated.
        List<EmailSignCon> conditionsToAdd = new ArrayList<>();

        // Update all conditions that were left intact
        for (int i = 0; i < nonEmptyConditions.size(); i++) {

            // Create a bo out of the dto at index i
            EmailSignCon updatedCon = BaseTransferObject.toBusinessObject(nonEmptyConditions.get(i), new EmailSignCon());

            // Check if it is a new condition or if the id exists
            if (updatedCon.getId() == null) {
                // New condition, no id attached. This condition will be saved to the db after the loop
                updatedCon.setOrgId(orgId);
                updatedCon.setRefId(userIdId);
                // i counts positions in the filtered list, so the indices stay contiguous from 0
                // even when blank inputs were dropped.
                updatedCon.setConditionIndex(i);
                conditionsToAdd.add(updatedCon);
                continue;
            }

            // The map holds only this org's conditions, so an id that belongs to another org
            // counts as not found.
            EmailSignCon existingCon = currentConditions.getOrDefault(updatedCon.getId(), null);

            // By the time this is thrown, removed conditions have already been deleted and earlier
            // entries updated. This method does not undo them.
            if (existingCon == null) {
                // The given id was not found in the database
                throw new ServiceException("Error while trying to update EmailSignCon: Update provided " +
                        "a condition with id " + updatedCon.getId() + ", but id was not found in the " +
                        "database");
            }

            // Update the values if anything was changed
            updateCondition(existingCon, updatedCon, i);
        }

        // Add the new conditions to the database
        emailSignConDao.saveAll(conditionsToAdd);

        // This is read again after the saves so that new conditions come back with their stored
        // ids. No sort order is set here, unlike in findSortedByOrgId.
        return emailSignConDao.findMatching(con);
    }

    /**
     * Update a sign condition in the database
     *
     * @param oldCondition the condition to be replaced, existing in the database. This object has an id
     * @param newCondition The condition that should be written into the database
     * @param index an index value, indicating the position of the condition in the table. Starting with 0.
     *
     * @throws ServiceException if the index is negative or any other error occurs while trying to
     * save the sign condition
     */
    private final void updateCondition(@NotNull EmailSignCon oldCondition, @NotNull EmailSignCon newCondition, int index)
            throws ServiceException {

        Objects.requireNonNull(oldCondition, "updateCondition: oldCondition must not be null");
        Objects.requireNonNull(newCondition, "updateCondition: newCondition must not be null");

        // The index is written to the stored row, so a negative index is rejected before any
        // history or update write.
        if (index < 0) {
            throw new ServiceException("Could not update sign condition: given index " + index + " cannot " +
                    "be negative");
        }

        // Create a new EmailSignCon containing all values that must be changed in the new condition
        EmailSignCon changes = new EmailSignCon();
        // A null field in changes means "leave unchanged". The new description is never empty
        // here, because updateConditions filters blanks before calling.
        changes.setDescription(newCondition.getDescription().equals(oldCondition.getDescription()) ? null :
                newCondition.getDescription());
        // Integer.valueOf(index).equals also covers a stored index of null, which counts as a
        // change.
        changes.setConditionIndex(Integer.valueOf(index).equals(oldCondition.getConditionIndex()) ? null : index);
        changes.setSignatureMode(newCondition.getSignatureMode().equals(oldCondition.getSignatureMode()) ? null :
                newCondition.getSignatureMode());

        // A filenameSuffix that is cleared is marked explicitly via pdfFilenameSuffix
        boolean filenameSuffixNeedsUpdate = false;
        // Objects.equals is used because either suffix may be null. Clearing cannot be expressed
        // by a null in changes, so the flag records that the suffix must still be written.
        if (!Objects.equals(newCondition.getFilenameSuffix(), oldCondition.getFilenameSuffix())) {
            filenameSuffixNeedsUpdate = true;
            changes.setFilenameSuffix(newCondition.getFilenameSuffix());

            if (newCondition.getFilenameSuffix() == null) {
                changes.setPdfFilenameSuffix("pdfFilenameSuffix");
            }
        }

        // Check if any changes were made
        if (changes.getDescription() == null && changes.getConditionIndex() == null &&
                changes.getSignatureMode() == null && !filenameSuffixNeedsUpdate) {
            // No changes
            Logger.logTrace("Will not update EmailSignCon " + oldCondition.getId() + " because no value was changed");
            // When nothing changed, neither a history entry nor an update is written.
            return;
        }

        // Write the old email sign con into the history table
        try {
            // The history receives the row as it was before the change. If this save fails, the
            // update is not attempted.
            conditionHistoryDao.save(oldCondition);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to write sign condition with id " + oldCondition.getId() +
                    " into history", e);
        }

        // Condition that matches only the id of the stored condition
        EmailSignCon idCondition = new EmailSignCon();
        // Only the id is set, so updateMatching touches this single row.
        idCondition.setId(oldCondition.getId());

        try {
            Logger.logTrace("Updating sign condition with id " + oldCondition.getId());
            emailSignConDao.updateMatching(idCondition, changes);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to update sign condition with id " + oldCondition.getId(), e);
        }
    }

    /**
     * Compares currentConditions with updatedConditions and deletes all current conditions
     * that are not contained in updatedConditions.
     *
     * @param currentConditions a collection of all EmailSignCons currently in the database
     * @param updatedIds a list of all ids from EmailSignCons that should be saved. Any conditions that exist in
     * the database but are not contained here will be deleted.
     *
     * @throws ServiceException if anything goes wrong
     */
    private final void deleteRemovedConditions(@NotNull Collection<EmailSignCon> currentConditions, @NotNull List<Long> updatedIds)
            throws ServiceException, DaoException {

        Objects.requireNonNull(currentConditions, "deleteRemovedConditions: currentEmailSignCons must not be null");
        Objects.requireNonNull(updatedIds, "deleteRemovedConditions: updatedConditions must not be null");

        // Get a list of all conditions from the currently saved list that were removed
        List<EmailSignCon> conditionsToDelete = currentConditions.stream()
                .filter(condition -> !updatedIds.contains(condition.getId()))
                .collect(Collectors.toList());

        // With nothing removed, no history entry is written and no delete is issued.
        if (conditionsToDelete.isEmpty()) {
            return;
        }

        Set<Long> conditionsToDeleteIds = conditionsToDelete.stream()
                .map(BusinessObject::getId)
                .collect(Collectors.toSet());

        // Every removed condition is logged by id before anything is written.
        Logger.logTrace("Remove deleted sign conditions from database with ids " + conditionsToDeleteIds);

        try {
            // Write every deleted condition into the history table
            conditionHistoryDao.saveAll(conditionsToDelete);

            // Create a new EmailSignCon for deleting any conditions with an id from conditionsToDelete
            EmailSignCon con = new EmailSignCon();
            // All removed ids go into one condition, so a single deleteMatching call removes them
            // together.
            con.addCondition("emailSignConId", 12, conditionsToDeleteIds);
            emailSignConDao.deleteMatching(con);
        } catch (DatabaseException | DaoException e) {
            throw new ServiceException("Could not remove deleted sign conditions from the database", e);
        }
    }

    /**
     * Get all EmailSignCon objects from the database matching the given orgId. The results are sorted
     * by their conditionIndex.
     *
     * @param orgId the organization an EmailSignCon must belong to in order to be found
     * @return a sorted list of all matching EmailSignCon objects
     * @throws DaoException if anything goes wrong
     */
    @Override
    public List<EmailSignCon> findSortedByOrgId(@NotNull Long orgId) throws DaoException {
        // The order for this query is passed via setCode.
        Objects.requireNonNull(orgId, "Cannot get sorted list: orgId is null");

        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        con.setCode("conditionIndex ASC");
        return emailSignConDao.findMatching(con);
    }

    /**
     * Finds a signing condition and returns it.
     * The request is created using the default values from the serverConfig.
     *
     * @param orgId The orgId of the organization the conditions should belong to
     * @return the created EmailSignCon or null, if no default condition description is configured
     */
    @Override
    @Nullable
    public EmailSignCon findById(Long orgId) {

        // Nothing is read from the database. The condition is built from the server config, has no
        // id and is not saved.
        ServerConfig serverConfig = sessionProvider.getServerConfig();

        // Get the default condition description from the serverConfig
        String suffix = serverConfig.getEmailSignConDescription();
        boolean be = serverConfig.isEmailSignConModeEnabled();

        // When no description is configured there is no default condition, and null is returned.
        if (StringUtil.isNullOrEmpty(suffix)) {
            return null;
        }

        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);
        con.setDescription(suffix);
        // Index 1 is used here, whereas updateConditions numbers conditions from 0.
        con.setConditionIndex(1);
        con.setSignatureMode(be ? 4 : 0);
        return con;
    }


    /**
     * Delete all EmailSignCon objects from the database that belong to a given organization
     *
     * @param orgId the organization for which all stored EmailSignCon objects should be deleted
     * @return the number of deleted EmailSignCon objects
     * @throws ServiceException if db query fails
     */
    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete all EmailSignCon objects for null orgId");

        EmailSignCon con = new EmailSignCon();
        con.setOrgId(orgId);

        try {
            // The return value is the number of rows deleted. No history entries are written here,
            // unlike in deleteRemovedConditions.
            return emailSignConDao.deleteMatching(con);
        } catch (DaoException e) {
            throw new ServiceException("Could not delete EmailSignCon objects for orgId " + orgId, e);
        }
    }

}
