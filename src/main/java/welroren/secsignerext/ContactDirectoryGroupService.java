/*
 * Creates, reads, updates and deletes contact directory groups and their membership rows
 * (ContactDirGrpEnt), which link a group id to a contact entry id. Queries are built by example on
 * business objects through setters, addCondition, addJoin and addSubquery, and then passed to the
 * two DAOs. Every write method first asks the share service whether the user may create or edit in
 * the group's directory. DAO and query-building exceptions are rethrown as RestException. Group
 * rows and entry rows are written by separate DAO calls. For that reason, deleteGroups removes
 * entry rows before the group rows, and createGroup saves the group before its entries.
 */
package welroren.secsignerext;

import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;

@ServiceComponent(type = ApplicationType.IDSERVER,
                   scope = ServiceScope.REQUEST,
                   async = false)
public class ContactDirectoryGroupService
{
    /**
     * Reads and writes the group rows themselves.
     */
    @Injected
    private ContactDirGroupDao contactDirGroupDao;

    /**
     * Reads and writes the membership rows that tie entries to groups.
     */
    @Injected
    private ContactDirGroupEntryDao groupEntryDao;

    /**
     * Resolves a user and organisation to a SecSignID for the membership check.
     */
    @Injected
    private SecSignIdProvider secSignIdService;

    /**
     * Answers the create, edit and view permission questions for a contact directory.
     */
    @Injected
    private ContactDirectoryShareService permissionService;

    /**
     * Returns the group with the given id, or null when the DAO finds none. A DaoException becomes
     * a RestException.
     */
    @Nullable
    public ContactDirGroup getContactDirGroup(@NotNull final Long contactDirGroupId) throws RestException
    {
        requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: getContactDirGroup contactDirGroupId cannot be null");
        try
        {
            return contactDirGroupDao.findById(contactDirGroupId);
        }
        catch (DaoException e)
        {
            throw new RestException("Error while reading ContactDirGroup with id " + contactDirGroupId, e);
        }
    }

    @NotNull
    public Set<Long> getGroupIdsOfSecSignId(@NotNull final Long orgId, @NotNull final String secSignId) throws RestException
    {
        requireNonNull(orgId, () -> "ContactDirectoryGroupService: getAllGroupsOfSecSignId orgId cannot be null");
        requireNonNull(secSignId, () -> "ContactDirectoryGroupService: getAllGroupsOfSecSignId secSignId cannot be null");
        // requireNonNull has already rejected null, so this check rejects the empty string with a
        // RestException instead of a NullPointerException.
        if (StringUtil.isNullOrEmpty(secSignId))
        {
            throw new RestException("ContactDirectoryGroupService: Cannot getAllGroupsOfSecSignId for empty SecSignId");
        }

        ContactDirGrpEnt groupEntry;
        try
        {
            ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignId);
            entry.addSubquery(new ContactDirEntry());

            groupEntry = new ContactDirGrpEnt();
            // Joins membership rows to contact entries on contactDirEntryId, so only rows whose
            // entry has the given SecSignId match.
            groupEntry.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});
        }
        catch (ContactDirectoryEntryException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while building query for getAllGroupsOfSecSignId", e);
        }

        try
        {
            // Collects into a set, so a SecSignId that appears in several entries of the same
            // group yields that group id once.
            return groupEntryDao.findMatching(groupEntry).stream()
                                .map(ContactDirGrpEnt::getContactDirGroupId)
                                .collect(toSet());
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while querying getAllGroupsOfSecSignId for secSignId " + secSignId, e);
        }
    }

    /**
     * Package-private search over group names limited to the given directories. An empty directory
     * list returns an empty list without running a query.
     */
    final List<ContactDirGroup> searchContactDirGroups(@NotNull String searchPattern,
                                                       @Nullable String sortBy,
                                                       boolean ascending,
                                                       List<Long> contactDirectoryIds) throws RestException
    {
        requireNonNull(searchPattern, "Cannot search for contact dir group: searchPattern is null");

        if (contactDirectoryIds.isEmpty())
        {
            return emptyList();
        }

        ContactDirGroup searchQuery = new ContactDirGroup();
        try
        {
            ContactDirGroup directoryFilter = new ContactDirGroup();
            directoryFilter.addCondition("contactDirectoryId", 12, contactDirectoryIds);
            searchQuery.addOrderByColumn("name", 23);
            // The pattern is lower-cased and wrapped in '%' on both sides. For example, "Dev"
            // becomes "%dev%".
            searchQuery.addCondition("name", 5, ('%' + searchPattern.toLowerCase() + '%'));
            // Combines the name condition with the directory filter, so both must match.
            searchQuery.addAndPattern(directoryFilter);
        }
        catch (DatabaseException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while building query for searching contact dir groups, searchPattern: " + searchPattern, e);
        }

        if (!StringUtil.isNullOrEmpty(sortBy))
        {
            String sortColumn = sortBy.trim();
            // Only a plain identifier is accepted, because the value is concatenated into query
            // text. For example, "name" passes, while "name; x" or "1name" throws a RestException.
            if (!sortColumn.matches("[A-Za-z_][A-Za-z0-9_]*"))
            {
                throw new RestException("ContactDirectoryGroupService: Cannot search contact dir groups: sortBy is not a column name");
            }
            // For example, sortBy " name " with ascending false produces "name DESC".
            searchQuery.setCode(sortColumn + ' ' + (ascending ? "ASC" : "DESC"));
        }

        try
        {
            return contactDirGroupDao.findMatching(searchQuery);
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while searching contact dir groups, searchPattern: " + searchPattern, e);
        }
    }

    /**
     * Validates the input, builds the group from the transfer object and stamps the calling user
     * into refId and batchId. It checks create permission on the owner directory, saves the group
     * and then saves one membership row per member id.
     */
    public ContactDirGroup createGroup(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final ContactGroupTO groupTO) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot createGroup: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot createGroup: userIdId is null");
        requireNonNull(groupTO, "ContactDirectoryGroupService: Cannot createGroup: groupTO is null");
        requireNonNull(groupTO.getOwnerId(), "ContactDirectoryGroupService: Cannot createGroup: groupTO.contactDirectoryId is null");
        if (StringUtil.isNullOrEmpty(groupTO.getName()))
        {
            throw new RestException("ContactDirectoryGroupService: Cannot createGroup: groupName is empty");
        }

        ContactDirGroup group = BaseTransferObject.toBusinessObject(groupTO, new ContactDirGroup());
        group.setRefId(userIdId);
        group.setBatchId(userIdId);

        // Permission is checked against the owner id taken from the request, because the group
        // does not exist yet.
        if (!permissionService.isCreateAllowed(orgId, userIdId, groupTO.getOwnerId()))
        {
            throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to create groups in contact directory " + groupTO.getOwnerId());
        }

        try
        {
            contactDirGroupDao.save(group);
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Could not create group for contact directory id " +  groupTO.getOwnerId(), e);
        }

        // A null member list skips the entry save. An empty list yields an empty list from
        // createGroupEntries.
        if (groupTO.getMemberIds() != null)
        {
            try
            {
                // Runs after the group save, so group.getId() is read from the object that was
                // just saved.
                groupEntryDao.saveAll(createGroupEntries(group.getId(), userIdId, groupTO.getMemberIds()));
            }
            catch (DaoException e)
            {
                throw new RestException("ContactDirectoryGroupService: Could not create group entry for group id " + group.getId(), e);
            }
        }

        return group;
    }

    /**
     * Requires an existing group with the given id. Edit permission is checked against the
     * directory stored on the existing group, not against any directory id carried in the request.
     */
    public void updateGroup(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final ContactGroupTO groupTO) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot updateGroup: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot updateGroup: userIdId is null");
        requireNonNull(groupTO, "ContactDirectoryGroupService: Cannot updateGroup: groupTO is null");
        requireNonNull(groupTO.getId(), "ContactDirectoryGroupService: Cannot createGroup: groupTO.getContactDirGroupId is null");
        if (StringUtil.isNullOrEmpty(groupTO.getName()))
        {
            throw new RestException("ContactDirectoryGroupService: Cannot updateGroup: groupName is empty");
        }

        ContactDirGroup existingGroup = getContactDirGroup(groupTO.getId());

        if (existingGroup == null)
        {
            throw new RestException("ContactDirectoryGroupService: Error while trying to update contact directory group " + groupTO.getId() + " does not exist");
        }

        if (!permissionService.isEditAllowed(orgId, userIdId, existingGroup.getContactDirectoryId()))
        {
            throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to edit groups in contact directory " + existingGroup.getContactDirectoryId());
        }

        // A fresh business object is built from the transfer object and batchId is set to the
        // editing user. Only this object is handed to updateMatching.
        ContactDirGroup updatedGroup = BaseTransferObject.toBusinessObject(groupTO, new ContactDirGroup());
        updatedGroup.setBatchId(userIdId);

        ContactDirGroup groupKey = new ContactDirGroup();
        groupKey.setId(existingGroup.getGroupId());

        try
        {
            contactDirGroupDao.updateMatching(groupKey, updatedGroup);
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while trying to update contact directory group " + existingGroup.getGroupId(), e);
        }
    }


    /**
     * Adds entries to an existing group when the user may create in the group's directory. Entry
     * ids already in the group are skipped.
     */
    public void addEntriesToGroup(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirGroupId, @NotNull final List<Long> entryIds) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot createGroup: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot createGroup: userIdId is null");
        requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Cannot createGroup: contactDirGroupId is null");
        requireNonNull(entryIds, "ContactDirectoryGroupService: Cannot createGroup: entryIds is null");

        ContactDirGroup group = getContactDirGroup(contactDirGroupId);
        if (group == null)
        {
            throw new RestException("ContactDirectoryGroupService: Cannot add entries to group " + contactDirGroupId + " - Group does not exist");
        }

        if (!permissionService.isCreateAllowed(orgId, userIdId, group.getContactDirectoryId()))
        {
            throw new RestException("ContactDirectoryGroupService: Cannot add entries to group " + contactDirGroupId + " - User is not allowed to add");
        }

        // Loads the group's current entry ids so that a repeated add does not create duplicate
        // membership rows.
        ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
        groupEntry.setContactDirGroupId(contactDirGroupId);
        List<Long> existingEntryIds;
        try
        {
            existingEntryIds = groupEntryDao.findMatching(groupEntry).stream()
                                            .map(ContactDirGrpEnt::getContactDirEntryId)
                                            .collect(toList());
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Error while trying to add entries " + entryIds + " to ContactDirGroup " + contactDirGroupId + ": Error while trying to get already existing entries", e);
        }

        // Only ids already stored are removed. For example, stored ids [3, 7] and a request for
        // [3, 9] save only 9. Repeats within entryIds itself are not removed, so a request for [9,
        // 9] saves two rows.
        List<ContactDirGrpEnt> newEntries = createGroupEntries(contactDirGroupId, userIdId, entryIds).stream()
                                                                                                     .filter(newEntry -> !existingEntryIds.contains(newEntry.getContactDirEntryId()))
                                                                                                     .collect(toList());

        try
        {
            groupEntryDao.saveAll(newEntries);
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Could not create group entry for group id " + contactDirGroupId, e);
        }
    }

    /**
     * Builds unsaved membership rows, one per entry id in input order, each tagged with the user
     * as refId. An empty input gives an empty list.
     */
    private static List<ContactDirGrpEnt> createGroupEntries(@NotNull final Long contactDirGroupId, @NotNull final Long userIdId, @NotNull final List<Long> entryIds)
    {
        requireNonNull(contactDirGroupId, "Cannot createGroupEntries: contactDirGroupId is null");
        requireNonNull(userIdId, "Cannot createGroupEntries: userIdId is null");
        requireNonNull(entryIds, "Cannot createGroupEntries: entryIds is null");

        if (entryIds.isEmpty())
        {
            return emptyList();
        }

        return entryIds.stream()
                       .map(entryId ->
                            {
                                ContactDirGrpEnt ent = new ContactDirGrpEnt();
                                ent.setContactDirGroupId(contactDirGroupId);
                                ent.setContactDirEntryId(entryId);
                                ent.setRefId(userIdId);
                                return ent;
                            }).collect(toList());
    }



    /**
     * Requires view permission on the directory. It loads every group in the directory and then
     * runs one membership query per group to fill in memberIds. The result follows the order
     * returned by the DAO.
     */
    public List<ContactGroupTO> getAllGroupsWithEntries(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: userIdId is null");
        requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: contactDirectoryId is null");

        if (!permissionService.isViewAllowed(orgId, userIdId, contactDirectoryId))
        {
            throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to view contact directory " + contactDirectoryId);
        }

        ContactDirGroup filter = new ContactDirGroup();
        filter.setContactDirectoryId(contactDirectoryId);
        final List<ContactDirGroup> groups;
        try
        {
            groups = contactDirGroupDao.findMatching(filter);
        }
        catch (DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Could not get contact groups from directory " + contactDirectoryId, e);
        }

        List<ContactGroupTO> result = new ArrayList<>();
        for (ContactDirGroup dirGroup : groups)
        {
            ContactGroupTO groupTO = BaseTransferObject.copyFromBusinessObject(dirGroup, new ContactGroupTO());

            final ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
            groupEntry.setContactDirGroupId(dirGroup.getGroupId());
            if (!groups.isEmpty())
            {
                try
                {
                    groupTO.setMemberIds(groupEntryDao.findMatching(groupEntry).stream()
                                                      .map(ContactDirGrpEnt::getContactDirEntryId)
                                                      .collect(toList()));
                }
                catch (DaoException e)
                {
                    throw new RestException("ContactDirectoryGroupService: Could not get contact entries for groups from directory " + contactDirectoryId, e);
                }
            }

            result.add(groupTO);
        }

        return result;
    }

    /**
     * Resolves the user's SecSignID in the organisation and counts membership rows of the group
     * whose entry carries that SecSignId's user name. Any count above zero means the user is a
     * member.
     */
    public boolean isMemberOfGroup(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirGroupId) throws RestException
    {
        try
        {
            SecSignID secSignID = secSignIdService.getSecSignIdForUser(userIdId, orgId);

            ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignID.getUserName());
            entry.addSubquery(new ContactDirEntry());

            final ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
            groupEntry.setContactDirGroupId(contactDirGroupId);
            groupEntry.addJoin(entry, new String[]{"contactDirEntryId"}, new String[]{"contactDirEntryId"});

            return groupEntryDao.countMatching(groupEntry) > 0;
        }
        catch (SQLException | ContactDirectoryEntryException | DaoException e)
        {
            throw new RestException("Error while checking if userIdId " + userIdId + " is member of group " + contactDirGroupId, e);
        }
    }

    /**
     * An empty id list returns before any permission check or query.
     */
    public void deleteEntryInAllGroups(@NotNull final Long orgId,
                                       @NotNull final Long userIdId,
                                       @NotNull final Long contactDirGroupId,
                                       @NotNull final List<Long> contactDirEntryIds) throws RestException
    {
        requireNonNull(orgId, "Cannot deleteEntryInAllGroups: orgId is null");
        requireNonNull(userIdId, "Cannot deleteEntryInAllGroups: userIdId is null");
        requireNonNull(contactDirEntryIds, "Cannot deleteEntryInAllGroups: contactDirEntryId is null");

        if (contactDirEntryIds.isEmpty())
        {
            return;
        }

        if (!this.permissionService.isEditAllowed(orgId, userIdId, contactDirGroupId))
        {
            throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to delete entries in group " + contactDirGroupId);
        }

        try
        {
            ContactDirEntry entriesOfDirectory = new ContactDirEntry();
            entriesOfDirectory.setContactDirectoryId(contactDirGroupId);
            entriesOfDirectory.addCondition("contactDirEntryId", 12, contactDirEntryIds);
            ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
            // Selects membership rows whose contactDirEntryId is among the entries picked by the
            // entry condition above, regardless of which group they belong to.
            groupEntry.addCondition("contactDirEntryId", 12, entriesOfDirectory);
            groupEntryDao.deleteMatching(groupEntry);
        }
        catch (DaoException | DatabaseException e)
        {
            throw new RestException("Error while trying to delete contact dir entries in all groups: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the listed entry ids from one group. An empty list returns before the group lookup.
     * The group must exist, and the user needs edit permission on its directory.
     */
    public void deleteEntriesInGroup(@NotNull final Long orgId,
                                     @NotNull final Long userIdId,
                                     @NotNull final Long contactDirGroupId,
                                     @NotNull final List<Long> contactDirEntryIds) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: userIdId is null");
        requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: contactDirGroupId is null");
        requireNonNull(contactDirEntryIds, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: contactDirEntryIds is null");

        if (contactDirEntryIds.isEmpty())
        {
            return;
        }

        final ContactDirGroup group = getContactDirGroup(contactDirGroupId);
        if (group == null)
        {
            throw new RestException("ContactDirectoryGroupService: Cannot deleteEntriesInGroup: Did not find contactDirGroup with id " + contactDirGroupId);
        }

        if (!this.permissionService.isEditAllowed(orgId, userIdId, group.getContactDirectoryId()))
        {
            throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to delete entries in group " + contactDirGroupId);
        }

        ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
        groupEntry.setContactDirGroupId(contactDirGroupId);

        try
        {
            // Limits the delete to this group's rows whose entry id is in the list. Ids that are
            // not members are ignored.
            groupEntry.addCondition("contactDirEntryId", 12, contactDirEntryIds);
            groupEntryDao.deleteMatching(groupEntry);
        }
        catch (DatabaseException | DaoException e)
        {
            throw new RestException("ContactDirectoryGroupService: Could not get delete contact directory group entries in group " + contactDirGroupId, e);
        }
    }

    /**
     * Reuses getAllGroupsWithEntries, so view permission on the directory is required before
     * deleteGroups checks edit permission for each group. Only the group ids of the result are
     * used.
     */
    public void deleteAllGroupsOfContactDirectory(@NotNull final Long orgId,
                                                  @NotNull final Long userIdId,
                                                  @NotNull final Long contactDirectoryId) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: userIdId is null");
        requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

        List<ContactGroupTO> groups = getAllGroupsWithEntries(orgId, userIdId, contactDirectoryId);
        deleteGroups(orgId, userIdId, groups.stream().map(ContactGroupTO::getId).collect(toList()));
    }

    public void deleteGroups(@NotNull final Long orgId,
                             @NotNull final Long userIdId,
                             @NotNull final List<Long> contactDirGroupIds) throws RestException
    {
        requireNonNull(orgId, "ContactDirectoryGroupService: Cannot deleteGroups: orgId is null");
        requireNonNull(userIdId, "ContactDirectoryGroupService: Cannot deleteGroups: userIdId is null");
        requireNonNull(contactDirGroupIds, "ContactDirectoryGroupService: Cannot deleteGroups: contactDirGroupIds is null");

        if (contactDirGroupIds.isEmpty())
        {
            return;
        }

        // Every id is checked before anything is deleted, so one denied group aborts the whole
        // batch with nothing removed. Ids with no stored group are not checked.
        for (Long contactDirGroupId : contactDirGroupIds)
        {
            ContactDirGroup existingGroup = getContactDirGroup(contactDirGroupId);
            if (existingGroup != null && !permissionService.isEditAllowed(orgId, userIdId, existingGroup.getContactDirectoryId()))
            {
                throw new RestException("ContactDirectoryGroupService: User " + userIdId + " is not allowed to delete group " + contactDirGroupId);
            }
        }

        try
        {
            // Membership rows are deleted before the group rows in the same call, so no entry row
            // is left pointing at a removed group.
            ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
            groupEntry.addCondition("contactDirGroupId", 12, contactDirGroupIds);
            groupEntryDao.deleteMatching(groupEntry);

            ContactDirGroup group = new ContactDirGroup();
            group.addCondition("contactDirGroupId", 12, contactDirGroupIds);
            contactDirGroupDao.remove(group);
        }
        catch (DatabaseException | DaoException e)
        {
            throw new RestException("Error while trying to delete contact directory groups: " + e.getMessage(), e);
        }
    }
}
