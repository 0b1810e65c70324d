/*
 * Contract for ContactDirEntry repositories covering lookups by directory ids and by group ids,
 * scoped deletes, and an update that links an entry to a user. getAllInGroupIds and
 * setUserIdIdAndSecSignId are default methods built on findMatching and updateMatching, so every
 * implementation gets them. The directory lookup and the three deletes are left to the
 * implementation.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import static java.util.Objects.requireNonNull;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirEntryRepository extends EntityDao<ContactDirEntry> {
    @NotNull
    List<ContactDirEntry> getAllInDirectoryIds(@NotNull List<Long> contactDirectoryIds) throws DaoException;

    /**
     * A null set throws NullPointerException, and an empty set returns an empty list without a
     * query.
     */
    @NotNull
    default List<ContactDirEntry> getAllInGroupIds(@NotNull final Set<Long> contactDirGroupIds) throws DaoException {
        requireNonNull(contactDirGroupIds, "getAllInGroupIds: contactDirGroupIds must not be null");
        if (contactDirGroupIds.isEmpty()) {
            return Collections.emptyList();
        }

        final ContactDirGrpEnt subPat = new ContactDirGrpEnt();
        final ContactDirGrpEnt innerSubPat = new ContactDirGrpEnt();
        // The inner ContactDirGrpEnt pattern is attached as a subquery with no fields set.
        subPat.addSubquery(innerSubPat);

        try {
            subPat.addCondition("contactDirGroupId", 12, contactDirGroupIds);
        } catch (DatabaseException de) {
            throw new DaoException(
                "Error while adding pattern condition for getting all ContactDirEntries of group " + contactDirGroupIds, de);
        }

        final ContactDirEntry pattern = new ContactDirEntry();
        try {
            // Entries are joined to the group-entry pattern on ContactDirEntryId, so they are
            // matched through their group-entry rows.
            pattern.addJoin(subPat, new String[]{"ContactDirEntryId"}, new String[]{"ContactDirEntryId"});
        } catch (ContactDirectoryEntryException cdee) {
            throw new DaoException(
                "Error while adding JOIN for getting all ContactDirEntries of group " + contactDirGroupIds, cdee);
        }
        return this.findMatching(pattern);
    }

    /**
     * ContactDirEntryDbRepository selects the directories by owner and organization and discards
     * the deleted count.
     */
    void deleteAllContactDirEntries(@NotNull Long orgId, @NotNull Long userId)
        throws DaoException;

    /**
     * Returns the number of deleted entries of one directory.
     */
    long deleteAllInContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId)
        throws DaoException;

    /**
     * An empty contactDirEntryIds list deletes nothing in ContactDirEntryDbRepository.
     */
    void deleteContactDirEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull List<Long> contactDirEntryIds) throws DaoException;

    /**
     * Set the user id and the secsign id of an existing contact dir entry
     * @param contactDirEntryId | the ID of the ContactDirEntry to update
     * @param userId | the ID of a user
     * @param secSignId | the secsign id of the user
     * @throws DaoException if a dao error occurs
     */
    default void setUserIdIdAndSecSignId(@NotNull final Long contactDirEntryId, @NotNull final Long userId,
                                         @NotNull final String secSignId) throws DaoException {
        requireNonNull(contactDirEntryId, "setUserIdId: contactDirEntryId must not be null");
        requireNonNull(userId, "setUserIdId: userIdId must not be null");
        requireNonNull(secSignId, "setUserIdIdAndSecSignId: secSignId must not be null");
        // The pattern selects by id only, and newValues carries just userIdId and secSignId.
        final ContactDirEntry pattern = new ContactDirEntry();
        pattern.setId(contactDirEntryId);
        final ContactDirEntry newValues = new ContactDirEntry();
        newValues.setUserIdId(userId);
        newValues.setSecSignId(secSignId);
        final long updated = this.updateMatching(pattern, newValues);
        // Exactly one row must change: 0 (an unknown id) or 2 or more throws DaoException. The
        // check runs after updateMatching, so the throw does not itself undo a write.
        if (updated != 1L) {
            throw new DaoException("Updated " + updated + " entries in table ContactRequest for entries" +
                " with contactDirEntryId " + contactDirEntryId + ". Must be exactly one!");
        }
    }
}
