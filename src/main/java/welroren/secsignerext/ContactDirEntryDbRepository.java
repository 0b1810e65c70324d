/*
 * Repository for ContactDirEntry rows that builds query patterns for reads and deletes scoped by
 * contact directory. getAllInDirectoryIds matches entries whose contactDirectoryId is in a list.
 * The three delete methods each build a ContactDirectory pattern with a nested ContactDirectory
 * subquery and use it as the value of the entry's contactDirectoryId condition. They differ in
 * whether the directory is picked by owner or by id, and in whether entry ids narrow the delete
 * further.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import static java.util.Objects.requireNonNull;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirEntryDbRepository extends AbstractRepository<ContactDirEntry> implements ContactDirEntryRepository {
    
    @Injected
    private Connection connection;
    
    @Override
    protected BaseDao<ContactDirEntry> getDao() {
        // The DAO is looked up as ContactDirectoryEntryDao, a different name from the entity and
        // repository types.
        return DaoFactory.getDao(ContactDirectoryEntryDao.class);
    }

    @Override
    protected ContactDirEntry newEntity() {
        return new ContactDirEntry();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }

    @Override
    @NotNull
    public List<ContactDirEntry> getAllInDirectoryIds(@NotNull final List<Long> contactDirIds) throws DaoException {
        // An empty list returns an empty list without a query; a null list throws
        // NullPointerException here because there is no explicit check.
        if (contactDirIds.isEmpty()) {
            return Collections.emptyList();
        }
        final ContactDirEntry pattern = new ContactDirEntry();
        try {
            // Uses the same operator code 12 as the delete methods; a failure building the
            // condition is wrapped as DaoException.
            pattern.addCondition("contactDirectoryId", 12, contactDirIds);
        } catch (DatabaseException de) {
            throw new DaoException("Error while building pattern for getAllInDirectoryIds", de);
        }
        return this.findMatching(pattern);
    }

    @Override
    public void deleteAllContactDirEntries(@NotNull final Long orgId, @NotNull final Long userId)
            throws DaoException {
        requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: orgId is null");
        requireNonNull(userId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: userIdId is null");

        // Directories are selected by orgId plus ownerId = userId, so the scope is the user's
        // directories in that organization rather than one directory.
        final ContactDirectory outerPattern = new ContactDirectory();
        outerPattern.setOrgId(orgId);
        outerPattern.setOwnerId(userId);
        // The select attribute and the subquery are set on the outer pattern before it is passed
        // as the value of the contactDirectoryId condition.
        outerPattern.addSelectAttribute("ContactDirectory");

        final ContactDirectory innerPattern = new ContactDirectory();
        innerPattern.setId(1L);
        outerPattern.addSubquery(innerPattern);

        final ContactDirEntry pattern = new ContactDirEntry();
        try {
            pattern.addCondition("contactDirectoryId", 12, outerPattern);
        } catch (DatabaseException de) {
            throw new DaoException("Could not build pattern for deleteAllContactDirEntries", de);
        }
        // The number of deleted rows is discarded, and the method returns void.
        this.deleteMatching(pattern);
    }

    @Override
    public long deleteAllInContactDirectory(
            @NotNull final Long orgId, @NotNull final Long userId, @NotNull final Long directoryId) throws DaoException {
        requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: orgId is null");
        requireNonNull(userId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: userIdId is null");
        requireNonNull(directoryId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: contactDirectoryId is null");

        // Here the directory is picked by directoryId and orgId; userId is null-checked above but
        // does not enter the pattern.
        final ContactDirectory outerPattern = new ContactDirectory();
        outerPattern.setId(directoryId);
        outerPattern.setOrgId(orgId);
        outerPattern.addSelectAttribute("ContactDirectory");

        final ContactDirectory innerPattern = new ContactDirectory();
        innerPattern.setId(1L);
        outerPattern.addSubquery(innerPattern);

        final ContactDirEntry pattern = new ContactDirEntry();
        try {
            pattern.addCondition("contactDirectoryId", 12, outerPattern);
        } catch (DatabaseException de) {
            throw new DaoException("Could not build pattern for deleteAllContactDirEntries", de);
        }
        // Returns the count that deleteMatching reports.
        return this.deleteMatching(pattern);
    }

    /**
     * Deletes the listed entries, limited to the directory that matches the directoryId and orgId
     * subquery pattern. The deleted count is discarded.
     */
    @Override
    public void deleteContactDirEntries(
            @NotNull final Long orgId, @NotNull final Long userId, @NotNull final Long contactDirectoryId,
            @NotNull final List<Long> contactDirEntryIds)
            throws DaoException {
        requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot delete contact dir entries: orgId is null");
        requireNonNull(userId, "ContactDirEntryDBRepository: Cannot delete contact dir entries: userIdId is null");
        requireNonNull(contactDirEntryIds, "ContactDirEntryDBRepository: Cannot delete contact dir entries: contactDirEntryIds is null");
        // An empty id list returns before any pattern is built, so nothing is deleted.
        if (contactDirEntryIds.isEmpty()) {
            return;
        }

        final ContactDirectory outerPattern = new ContactDirectory();
        outerPattern.setId(contactDirectoryId);
        outerPattern.setOrgId(orgId);
        outerPattern.addSelectAttribute("ContactDirectory");

        final ContactDirectory innerPattern = new ContactDirectory();
        innerPattern.setId(1L);
        outerPattern.addSubquery(innerPattern);

        final ContactDirEntry pattern = new ContactDirEntry();
        try {
            pattern.addCondition("contactDirectoryId", 12, outerPattern);
            // Both conditions sit on one pattern: the directory scope comes from the subquery and
            // the entry ids from the list.
            pattern.addCondition("contactDirEntryId", 12, contactDirEntryIds);
        } catch (DatabaseException de) {
            throw new DaoException("Could not build pattern for deleting ContactDirEntr", de);
        }
        this.deleteMatching(pattern);
    }
}
