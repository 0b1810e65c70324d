/*
 * Collects the contact directory entries a user may see and turns them into ContactResultTO
 * objects whose profile data is filtered by visibility and contact-request status. Directory
 * lookups build a ContactDirEntryCollectorQuery, pick the visible directories by its mode, load
 * entries, fill in a missing userIdId or SecSignId, then enrich external and internal contacts and
 * stamp each result with its directory's name. Request lookups skip directories and build
 * transient entries from contact requests instead. Both paths meet in readFromIdProfile, which
 * bulk-loads profiles and identification data and applies the visibility rules.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.IdentifiedUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.VisibilityType;

/**
 * The class holds no state of its own besides the injected collaborators, so calls never influence
 * each other through fields.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirEntryCollectorService {

    /**
     * Decides which contact directories a user may see: one directory by id, the directory holding
     * an entry, or every directory shared with the user.
     */
    @Injected
    private ContactDirectoryShareService directoryReader;

    /**
     * Loads entries by id, by group or by directory ids, and also persists userIdId and SecSignId
     * values filled in by setUserIdIdForSecSignId; its calls throw DaoException, which this class
     * wraps in RestException.
     */
    @Injected
    private ContactDirEntryRepository entryReader;

    /**
     * Used only to map a group id to the id of the directory that owns it.
     */
    @Injected
    private ContactDirGroupDao groupReader;

    /**
     * Bulk-loads IdProfiles for a set of userIdIds in a single call.
     */
    @Injected
    private IdProfileService idProfileReader;

    /**
     * Resolves a SecSignID either from a user name or from a userIdId within an organisation; the
     * name lookup throws RestException and the id lookup throws SQLException.
     */
    @Injected
    private SecSignIdProvider secSignIdResolver;

    /**
     * Supplies the user's contact requests, either filtered as accepted, rejected or pending, or
     * all of them regardless of status.
     */
    @Injected
    private ContactRequestService contactRequestReader;

    /**
     * Supplies identification data keyed by userIdId for internal users, and the list of external
     * identified users of an organisation.
     */
    @Injected
    private IdentifiedUserService identifiedUserReader;

    /**
     * Loads through the ENTRY query path and insists on exactly one result, so an empty answer
     * becomes a RestException rather than an empty list.
     */
    public ContactResultTO getContactDirEntryForUser(
            @NotNull final Long orgId,
            @NotNull final Long userIdId,
            @NotNull final Long contactDirEntryId
            ) throws RestException, ServiceException {

        // Each check throws NullPointerException; the supplier builds the message only when the
        // value is actually null.
        Objects.requireNonNull(
                orgId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: orgId is null"
        );
        Objects.requireNonNull(
                userIdId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: userIdId is null"
        );
        Objects.requireNonNull(
                contactDirEntryId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: contactDirEntryId is null"
        );

        // Also fails earlier, inside loadContactsForQuery, when the entry's directory is not among
        // the directories the user may see.
        final List<ContactResultTO> entries = this.loadContactsForQuery(ContactDirEntryCollectorQuery.forEntry(orgId, userIdId, contactDirEntryId));
        if (entries.isEmpty()) {
            throw new RestException("ContactDirEntryCollectorService: Did not find any contact directory entry for contactDirEntryId " + contactDirEntryId);
        }
        if (entries.size() > 1) {
            throw new RestException("ContactDirEntryCollectorService: Found " + entries.size() + " " + " contact directory entries for contactDirEntryId " + contactDirEntryId + " - Expected exactly one!");
        }
        return entries.get(0);
    }

    public List<ContactResultTO> getAllAcceptedContacts(@NotNull final Long userIdId) throws RestException, ServiceException {
        Objects.requireNonNull(userIdId, "getAllAcceptedContacts: userIdId must not be null");
        // Every counterpart of the user's accepted requests becomes a transient entry; the same
        // request list then supplies the status used by the visibility rules.
        return this.readFromIdProfileWithoutContactDirEntry(userIdId, this.contactRequestReader.getAllAcceptedRequests(userIdId));
    }

    public List<ContactResultTO> getAllContactsForRejectedContactRequest(@NotNull final Long userIdId) throws RestException, ServiceException {
        Objects.requireNonNull(userIdId, "getAllContactsForRejectedContactRequest: userIdId must not be null");
        final List<ContactRequestTO> rejectedRequest = this.contactRequestReader.getAllRejectedRequestsForRecipient(userIdId);
        // Forcing ACCEPTED on the fetched request objects makes readFromIdProfile treat these
        // counterparts like accepted contacts: public and contact-shared fields are filled and
        // private-profile clearing is skipped. Only the in-memory objects change.
        this.setStatusToAccepted(rejectedRequest);
        return this.readFromIdProfileWithoutContactDirEntry(userIdId, rejectedRequest);
    }

    public List<ContactResultTO> getAllContactsForPendingContactRequests(@NotNull final Long userIdId) throws RestException, ServiceException {
        Objects.requireNonNull(userIdId, "getAllContactsForPendingContactRequests: userIdId must not be null");
        final List<ContactRequestTO> pendingRequests = this.contactRequestReader.getAllPendingRequestsForRecipient(userIdId);
        // Same treatment as for rejected requests: the pending requests are marked ACCEPTED in
        // memory before the profile data is read.
        this.setStatusToAccepted(pendingRequests);
        return this.readFromIdProfileWithoutContactDirEntry(userIdId, pendingRequests);
    }

    /**
     * Mutates each request in place and persists nothing; callers rely on the changed status in
     * the list they pass on afterwards.
     */
    private final void setStatusToAccepted(@NotNull final List<ContactRequestTO> contactRequests) {
        Objects.requireNonNull(contactRequests, "setStatusToAccepted: contactRequests must not be null");
        contactRequests.forEach(request -> request.setContactReqStatus(CntReqStatusType.ACCEPTED));
    }

    /**
     * Builds one transient ContactDirEntry per request, holding only an org id and the
     * counterpart's userIdId, with no entry id and no directory, then passes the same requests
     * along so each entry can be paired with its request.
     */
    private final List<ContactResultTO> readFromIdProfileWithoutContactDirEntry(@NotNull final Long userIdId, @NotNull final List<ContactRequestTO> contactRequests) throws RestException, ServiceException {
        Objects.requireNonNull(userIdId, "readFromIdProfileWithoutContactDirEntry: userIdId must not be null");
        Objects.requireNonNull(contactRequests, "readFromIdProfileWithoutContactDirEntry: contactRequests must not be null");
        // Two requests with the same counterpart produce two entries here, but
        // mapContactRequestsByUserId keeps only the last request for that counterpart, so both
        // entries share it.
        final List<ContactDirEntry> contactDirEntries = contactRequests.stream()
                .map(request -> this.getContactUserIdId(userIdId, request))
                .map(contactId -> {
                    final ContactDirEntry entry = new ContactDirEntry();
                    entry.setOrgId(Long.valueOf(1L));
                    entry.setUserIdId(contactId);
                    return entry;
                })
                .collect(Collectors.toList());
        return this.readFromIdProfile(userIdId, contactDirEntries, contactRequests);
    }

    @NotNull
    private final Long getContactUserIdId(@NotNull final Long userIdId, @NotNull final ContactRequestTO contactRequest) {
        Objects.requireNonNull(userIdId, "getContactUserIdId: userIdId must not be null");
        Objects.requireNonNull(contactRequest, "getContactUserIdId: contactRequest must not be null");
        if (contactRequest.getRequesterUserId().equals(userIdId)) {
            return contactRequest.getRecipientUserId();
        }
        return contactRequest.getRequesterUserId();
    }

    /**
     * DIRECTORY mode: the sharing service checks that the user may see this single directory, and
     * entries are then loaded by that directory's id.
     */
    public List<ContactResultTO> getContactDirEntriesForDirectory(
            @NotNull final Long orgId,
            @NotNull final Long userIdId,
            @NotNull final Long contactDirectoryId
            ) throws RestException, ServiceException {

        Objects.requireNonNull(
                orgId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser orgId is null"
        );
        Objects.requireNonNull(
                userIdId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser userIdId is null"
        );
        Objects.requireNonNull(
                contactDirectoryId,
                () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser contactDirectoryId is null"
        );

        return this.loadContactsForQuery(ContactDirEntryCollectorQuery.forDirectory(orgId, userIdId, contactDirectoryId));
    }

    /**
     * Returns all contacts of one contact directory group the user is allowed to see.
     */
    public List<ContactResultTO> getContactDirEntriesForGroup(
            @NotNull final Long orgId,
            @NotNull final Long userIdId,
            @NotNull final Long contactDirGroupId
            ) throws RestException, ServiceException {
        // The group is first mapped to its directory, which decides visibility; the entries
        // themselves come from the group, not from the whole directory.
        return this.loadContactsForQuery(ContactDirEntryCollectorQuery.forGroup(orgId, userIdId, contactDirGroupId));
    }

    public List<ContactResultTO> getContactsForUser(
            @NotNull final Long orgId,
            @NotNull final Long userIdId
            ) throws RestException, ServiceException {
        // ALL mode: entries of every directory the user may see, with each result named after its
        // own directory.
        return this.loadContactsForQuery(ContactDirEntryCollectorQuery.forAll(orgId, userIdId));
    }

    public List<ContactResultTO> getContactDirEntriesForEntry(
            @NotNull final Long orgId,
            @NotNull final Long userIdId,
            @NotNull final Long entryId
            ) throws RestException, ServiceException {
        // Same query as getContactDirEntryForUser, but returns the list as it is, without the
        // exactly-one check and without explicit null checks.
        return this.loadContactsForQuery(ContactDirEntryCollectorQuery.forEntry(orgId, userIdId, entryId));
    }

    /**
     * Order matters: directories are resolved first because DIRECTORY and ALL modes load entries
     * by their ids and the naming loop at the end looks each result up among them.
     */
    private final List<ContactResultTO> loadContactsForQuery(@NotNull final ContactDirEntryCollectorQuery query) throws RestException, ServiceException {
        Objects.requireNonNull(query, "Cannot getEntries: query is null");

        // Get all contact directories the user is allowed to see
        Logger.logSevere("ContactDirEntryCollectorService: Getting all contact directories user " + query.getUserId() + " is allowed to see");
        final List<ContactCategoryTO> directories = this.getContactDirectory(query);

        // Get all ContactDirEntries of these directories
        final List<Long> contactDirectoryIds = directories.stream()
                .map(ContactCategoryTO::getId)
                .collect(Collectors.toList())
                ;
        // For ENTRY and GROUP modes these ids are ignored; the entries come from the query's own
        // entry or group id.
        final List<ContactDirEntry> contactDirEntries = this.loadContactDirEntries(query, contactDirectoryIds);

        // External contacts come first in the returned list and internal ones after them, so the
        // order of contactDirEntries is not preserved.
        final List<ContactResultTO> contacts = this.enrichContactsWithIdProfileData(query.getOwnerOrgId(), query.getUserId(), contactDirEntries);
        for (final ContactResultTO contact : contacts) {
            // Linear search per contact. A result whose directory id is not among the visible
            // directories aborts the whole call with RestException instead of being dropped.
            final ContactCategoryTO contactDirectory = directories.stream()
                    .filter(directory -> directory.getId().equals(contact.getContactDirectoryId()))
                    .findFirst()
                    .orElseThrow(()-> new RestException("ContactDirEntryCollectorService: Did not find contact directory for ContactDirEntry " + contact.getContactUserId()))
                    ;
            contact.setContactDirectoryName(contactDirectory.getName());
        }

        return contacts;
    }

    @NotNull
    private final List<ContactDirEntry> loadContactDirEntries(@NotNull final ContactDirEntryCollectorQuery query, @NotNull final List<Long> contactDirectoryIds) throws RestException {

        Objects.requireNonNull(
                query,
                () -> "ContactDirEntryCollectorService: Cannot loadContactDirEntries: query is null"
        );
        Objects.requireNonNull(
                contactDirectoryIds,
                () -> "ContactDirEntryCollectorService: Cannot loadContactDirEntries: contactDirectoryIds is null"
        );

        final List<ContactDirEntry> contactDirEntries;
        // DIRECTORY and ALL share one loader because both already have their directory ids from
        // getContactDirectory.
        switch (query.getMode()) {
            case ENTRY -> contactDirEntries = this.loadSingleContactDirEntry(query);
            case GROUP -> contactDirEntries = this.loadGroupContactDirEntries(query);
            case DIRECTORY, ALL -> contactDirEntries = this.loadDirectoryContactDirEntries(contactDirectoryIds);
            default -> throw new IllegalStateException("ContactDirEntryCollectorService: Could not load contact directory entries: Given query object uses an unknown mode");
        }

        // Fill in a missing userIdId or secSignId for entries that have only one of them
        Logger.logSevere("ContactDirEntryCollectorService: Checking if a userIdId needs to be set for any found ContactDirEntry");
        // Must run before enrichment because it mutates the entries: one that had only a SecSignId
        // gains a userIdId here and is then partitioned as an internal contact. The filter drops
        // entries with neither value, which the callee would skip anyway.
        this.setUserIdIdForSecSignId(
            query.getOwnerOrgId(),
            contactDirEntries.stream()
            .filter(entry -> entry.getSecSignId() != null || entry.getUserIdId() != null)
            .collect(Collectors.toList())
        );

        return contactDirEntries;
    }

    @NotNull
    private final List<ContactDirEntry> loadSingleContactDirEntry(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "loadSingleContactDirEntry: query must not be null");
        try {
            Logger.logSevere("ContactDirEntryCollectorService: Getting single ContactDirEntry " + query.getEntryId());
            // Turns a malformed query into a RestException; the assert after it only restates the
            // fact and runs only when assertions are enabled.
            if (query.getEntryId() == null) {
                throw new RestException("ContactDirEntryCollectorService: Unexpected error: query.getEntryId is null even though mode is ENTRY");
            }
            assert query.getEntryId() != null;
            return Collections.singletonList(this.entryReader.findById(query.getEntryId()));
        } catch (final DaoException daoException) {
            throw new RestException("ContactDirEntryCollectorService: Error while trying to get contactDirEntry " + query.getEntryId(), daoException);
        }
    }

    @NotNull
    private final List<ContactDirEntry> loadGroupContactDirEntries(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "loadGroupContactDirEntries: query must not be null");
        try {
            Logger.logTrace("ContactDirEntryCollectorService: Getting ContactDirEntries for group " + query.getGroupId());
            if (query.getGroupId() == null) {
                throw new RestException("ContactDirEntryCollectorService: Unexpected error: query.getGroupId is null even though mode is GROUP");
            }
            assert query.getGroupId() != null;
            return this.entryReader.getAllInGroupIds(Collections.singleton(query.getGroupId()));
        } catch (final DaoException daoException) {
            throw new RestException("ContactDirEntryCollectorService: Error while trying to get ContactDirEntries for group " + query.getGroupId(), daoException);
        }
    }

    @NotNull
    private final List<ContactDirEntry> loadDirectoryContactDirEntries(@NotNull final List<Long> contactDirectoryIds) throws RestException {
        Objects.requireNonNull(contactDirectoryIds, "loadDirectoryContactDirEntries: contactDirectoryIds must not be null");
        try {
            Logger.logSevere("ContactDirEntryCollectorService: Getting all ContactDirEntries from directories " + contactDirectoryIds);
            return this.entryReader.getAllInDirectoryIds(contactDirectoryIds);
        } catch (final DaoException daoException) {
            throw new RestException("ContactDirEntryCollectorService: Error while trying to get contact directories", daoException);
        }
    }

    @NotNull
    private final List<ContactCategoryTO> getContactDirectory(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {

        Objects.requireNonNull(query, "Cannot getContactDirectory: query is null");

        switch (query.getMode()) {
            case ENTRY -> {
                return this.getContactDirectoryOfEntry(query);
            }
            case GROUP -> {
                return this.getContactDirectoryOfGroup(query);
            }
            case DIRECTORY -> {
                return this.getContactDirectoryById(query);
            }
            case ALL -> {
                return this.getAllContactDirectories(query);
            }
            default -> throw new IllegalStateException("ContactDirEntryCollectorService: Could not load contact directories: Given query object uses an unknown mode");
        }
    }

    @NotNull
    private final List<ContactCategoryTO> getContactDirectoryById(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "getContactDirectoryById: query must not be null");
        final Long directoryId = Objects.requireNonNull(
                query.getDirectoryId(),
                () -> "ContactDirEntryCollectorService: Unexpected error: query.getDirectoryId is null even though mode is DIRECTORY"
        );
        return Collections.singletonList(directoryReader.getSingleContactDirectory(query.getOwnerOrgId(), query.getUserId(), directoryId));
    }

    @NotNull
    private final List<ContactCategoryTO> getContactDirectoryOfEntry(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "getContactDirectoryOfEntry: query must not be null");
        final Long entryId = Objects.requireNonNull(
                query.getEntryId(),
                () -> "ContactDirEntryCollectorService: Unexpected error: query.getEntryId is null even though mode is ENTRY"
        );
        return Collections.singletonList(directoryReader.getSingleContactDirectoryForEntry(query.getOwnerOrgId(), query.getUserId(), entryId));
    }

    @NotNull
    private final List<ContactCategoryTO> getContactDirectoryOfGroup(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "getContactDirectoryOfGroup: query must not be null");
        if (query.getGroupId() == null) {
            throw new RestException("ContactDirEntryCollectorService: Unexpected error: query.getGroupId is null even though mode is GROUP");
        }
        assert query.getGroupId() != null;
        final ContactDirGroup group;
        try {
            group = this.groupReader.findById(query.getGroupId());
        } catch (final DaoException daoException) {
            throw new RestException("Error while reading ContactDirGroup with id " + query.getGroupId(), daoException);
        }
        return Collections.singletonList(directoryReader.getSingleContactDirectory(query.getOwnerOrgId(), query.getUserId(), group.getContactDirectoryId()));
    }

    @NotNull
    private final List<ContactCategoryTO> getAllContactDirectories(@NotNull final ContactDirEntryCollectorQuery query) throws RestException {
        Objects.requireNonNull(query, "getAllContactDirectories: query must not be null");
        final List<ContactCategoryTO> directories = this.directoryReader.getAllContactDirectoriesForUser(query.getOwnerOrgId(), query.getUserId());
        if (directories.isEmpty()) {
            Logger.logSevere("ContactDirEntryCollectorService: User " + query.getUserId() + " is not allowed to see any contact directories");
            return Collections.emptyList();
        }
        return directories;
    }

    /**
     * Turns internal entries into results. For each entry it looks up the contact request with
     * that counterpart, the IdProfile, which must exist, and optional identification data; it
     * copies the entry's fields, adds public data when allowed, adds contact-shared data for an
     * accepted request, and finally clears some fields for private profiles. The user's own entry
     * gets public data regardless and contact-shared data whenever any request with that user
     * exists.
     */
    private final List<ContactResultTO> readFromIdProfile(@NotNull final Long userIdId, @NotNull final List<ContactDirEntry> internalContacts, @NotNull final List<ContactRequestTO> contactRequestList) throws RestException, ServiceException {
        Objects.requireNonNull(
                userIdId,
                () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: userIdId is null"
        );
        Objects.requireNonNull(
                internalContacts,
                () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: internalContacts is null"
        );
        Objects.requireNonNull(
                contactRequestList,
                () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: contactRequestList is null"
        );

        final Map<Long, ContactRequestTO> contactRequest = mapContactRequestsByUserId(userIdId, contactRequestList);
        // The set removes duplicates, so two entries for the same user cause a single profile
        // lookup while both still produce a result.
        final Set<Long> userIdIds = internalContacts.stream()
                .map(ContactDirEntry::getUserIdId)
                .collect(Collectors.toSet());

        // Bulk-fetch IdProfiles and IdentifiedUser data for all contacts
        final Map<Long, IdProfile> idProfiles = idProfileReader.getIdProfiles(new HashSet<>(userIdIds)).stream().collect(Collectors.toMap(
                IdProfile::getUserIdId,
                Function.identity()
        ));
        // Users without identification data are simply absent from this map; null is then passed
        // on to the setters.
        final Map<Long, IdentifiedUser> identifiedUserMap = this.identifiedUserReader.getByUserIdIds(userIdIds);

        // Build contactResultTO from ContactDirEntry + IdProfile
        final List<ContactResultTO> contactResults = new ArrayList<>();
        for (final ContactDirEntry internalContact : internalContacts) {
            // The key is the counterpart's userIdId, matching how mapContactRequestsByUserId built
            // the map.
            final ContactRequestTO contactRequestResult = contactRequest.getOrDefault(internalContact.getUserIdId(), null);
            if (contactRequestResult == null) {
                Logger.logSevere("ContactDirEntryCollectorService: Found no accepted contactRequest between " + userIdId + " and " + internalContact.getUserIdId() + " - using only public IdProfile data");
            } else {
                Logger.logSevere("ContactDirEntryCollectorService: Found " + contactRequestResult + " for ContactDirEntry " + internalContact.getId());
            }

            final IdProfile idProfile = idProfiles.getOrDefault(internalContact.getUserIdId(), null);
            // One missing profile aborts the whole list with RestException rather than skipping
            // the entry.
            if (idProfile == null) {
                throw new RestException("ContactDirEntryCollectorService: Expected to find IdProfile for ContactDirEntry " + internalContact.getId() + " with userIdId " + internalContact.getUserIdId() );
            }
            Logger.logSevere("ContactDirEntryCollectorService: Found IdProfile " + idProfile.getId() + " for ContactDirEntry "+ internalContact.getId());

            final IdentifiedUser identifiedUser = identifiedUserMap.getOrDefault(internalContact.getUserIdId(), null);

            // Starts from the entry's own fields; the profile-based setters below only add to or
            // overwrite them.
            final ContactResultTO contactResultTO = BaseTransferObject.copyFromBusinessObject(internalContact, new ContactResultTO());

            // Example: profile visibility CONTACTS with a PENDING request makes the helper return
            // false, so public fields stay unset unless the contact is the user.
            if (isReadingPublicProfileDataAllowed(idProfile, contactRequestResult) || userIdId.equals(internalContact.getUserIdId())) {
                setPublicProfileData(contactResultTO, idProfile, identifiedUser);
            }

            if (contactRequestResult != null) {
                contactResultTO.setDirectoryId(contactRequestResult.getContactRequestId());
                contactResultTO.setOrgId(contactRequestResult.getContactReqStatus());
                // Contact-shared data requires an accepted request or the user's own entry, and it
                // is reached only when some request exists; with no request at all it is never
                // filled, even for the user's own entry.
                if (CntReqStatusType.ACCEPTED.equals(contactRequestResult.getContactReqStatus()) || userIdId.equals(internalContact.getUserIdId())) {
                    setContactSharedProfileData(contactResultTO, idProfile, identifiedUser);
                }
            }

            // Runs after the request block, so values set there are cleared again for a private
            // profile that lacks an accepted request. The user's own entry is not exempt from this
            // step.
            if (VisibilityType.PRIVATE.equals(idProfile.getPrfVisibility()) && (contactRequestResult == null || !CntReqStatusType.ACCEPTED.equals(contactRequestResult.getContactReqStatus()))) {
                // Private profile without a matching contact request status: clear these fields
                contactResultTO.setOwnerId((Long) null);
                contactResultTO.setSecSignId((String) null);
                contactResultTO.setDirectoryId((Long) null);
                contactResultTO.setOrgId((Long) null);
            }
            contactResults.add(contactResultTO);
        }
        return contactResults;
    }

    @NotNull
    private final List<ContactResultTO> enrichContactsWithIdProfileData(@NotNull final Long ownerOrgId, @NotNull final Long userIdId, @NotNull final List<ContactDirEntry> contactDirEntries) throws ServiceException, RestException {
        Objects.requireNonNull(
                ownerOrgId,
                () -> "ContactDirEntryCollectorService: enrichContactsWithIdProfileData: orgId must not be null"
        );
        Objects.requireNonNull(
                userIdId,
                () -> "ContactDirEntryCollectorService: Cannot enrichContactsWithIdProfileData: contactResultTO is null"
        );
        Objects.requireNonNull(
                contactDirEntries,
                () -> "ContactDirEntryCollectorService: Cannot enrichContactsWithIdProfileData: contactResultTO is null"
        );

        // Entries with a userIdId are internal contacts, all others are external contacts
        final Map<Boolean, List<ContactDirEntry>> partitionedEntries = contactDirEntries.stream()
                .collect(Collectors.partitioningBy(entry -> entry.getUserIdId() != null));
        final List<ContactDirEntry> externalContacts = partitionedEntries.get(Boolean.FALSE);
        Logger.logSevere("ContactDirEntryCollectorService: Found " + externalContacts.size() + " external contacts for userIdId " + userIdId);
        final List<ContactDirEntry> internalContacts = partitionedEntries.get(Boolean.TRUE);
        Logger.logSevere("ContactDirEntryCollectorService: Found " + internalContacts.size() + " internal contacts for userIdId " + userIdId);

        // External results are built first, so they lead the returned list.
        final List<ContactResultTO> contactResults = BaseTransferObject.fromBusinessObjects(externalContacts, ContactResultTO::new);
        this.enrichExternalContactResults(ownerOrgId, contactResults);
        // All of the user's requests are fetched, whatever their status, and only when at least
        // one internal contact exists.
        if (!internalContacts.isEmpty()) {
            contactResults.addAll(this.readFromIdProfile(userIdId, internalContacts, this.contactRequestReader.getAllRequests(userIdId)));
        }
        return contactResults;
    }

    /**
     * Keys each request by its counterpart using the same rule as getContactUserIdId. A later
     * request for the same counterpart overwrites an earlier one, so for requests 7→9 and then
     * 9→7, key 9 maps to the second.
     */
    private static Map<Long, ContactRequestTO> mapContactRequestsByUserId(Long userIdId, List<ContactRequestTO> contactRequestList) {
        Map<Long, ContactRequestTO> contactRequest = new HashMap<>();
        for (final ContactRequestTO requestTO : contactRequestList) {
            contactRequest.put(requestTO.getRequesterUserId().equals(userIdId) ? requestTO.getRecipientUserId() : requestTO.getRequesterUserId(), requestTO);
        }
        return contactRequest;
    }

    /**
     * True for a PUBLIC profile, or for any profile when the request with this contact is
     * ACCEPTED; a null request with a non-public profile gives false.
     */
    private static boolean isReadingPublicProfileDataAllowed(@NotNull final IdProfile idProfile, @Nullable final ContactRequestTO contactRequest) {
        Objects.requireNonNull(
                idProfile,
                () -> "ContactDirEntryCollectorService: Cannot isReadingPublicProfileDataAllowed: idProfile is null"
        );
        return VisibilityType.PUBLIC.equals(idProfile.getPrfVisibility()) || (contactRequest != null && CntReqStatusType.ACCEPTED.equals(contactRequest.getContactReqStatus()));
    }

    /**
     * Begins by marking every field verified; each block that then copies a profile value clears
     * one flag again. Only profile fields whose visibility is exactly PUBLIC and that have a value
     * are copied.
     */
    private static void setPublicProfileData(@NotNull final ContactResultTO contactResultTO, @NotNull final IdProfile idProfile, @Nullable final IdentifiedUser identifiedUser) {
        Objects.requireNonNull(
                contactResultTO,
                () -> "ContactDirEntryCollectorService: Cannot setPublicProfileData: contactResultTO is null"
        );
        Objects.requireNonNull(
                idProfile,
                () -> "ContactDirEntryCollectorService: Cannot setPublicProfileData: idProfile is null"
        );
        Logger.logSevere("ContactDirEntryCollectorService: Setting public values from IdProfile for ContactResultTO for ContactDirEntry " + contactResultTO.getContactUserId());
        contactResultTO.markAllVerified();

        // A SecSignId equal to the profile's email address clears the email flag even when the
        // email itself is not copied below.
        if (contactResultTO.getSecSignId() != null && contactResultTO.getSecSignId().equals(idProfile.getEmailAddress())) {
            contactResultTO.setEmailVerified(Boolean.FALSE);
        }

        // Fields with CONTACTS visibility are skipped here and handled by
        // setContactSharedProfileData, which is called only for accepted requests or the user's
        // own entry.
        if (VisibilityType.PUBLIC.equals(idProfile.getEmailAddrVisib()) && StringUtil.hasText(idProfile.getEmailAddress())) {
            contactResultTO.setEmailAddress(idProfile.getEmailAddress());
            contactResultTO.setEmailVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getTitleVisib()) && StringUtil.hasText(idProfile.getTitle())) {
            contactResultTO.setFirstName(idProfile.getTitle());
            contactResultTO.setFirstNameVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getFirstNameVisib()) && StringUtil.hasText(idProfile.getFirstName())) {
            contactResultTO.setLastName(idProfile.getFirstName());
            contactResultTO.setLastNameVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getLastNameVisib()) && StringUtil.hasText(idProfile.getLastName())) {
            contactResultTO.setPhoneNumber(idProfile.getLastName());
            contactResultTO.setPhoneVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getDepartmentVisi()) && StringUtil.hasText(idProfile.getDepartment())) {
            contactResultTO.setMobileNumber(idProfile.getDepartment());
            contactResultTO.setMobileVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getCompanyNamVisi()) && StringUtil.hasText(idProfile.getCompanyName())) {
            contactResultTO.setCompany(idProfile.getCompanyName());
            contactResultTO.setCompanyVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getPositionVisib()) && StringUtil.hasText(idProfile.getPosition())) {
            contactResultTO.setDepartment(idProfile.getPosition());
            contactResultTO.setDepartmentVerified(Boolean.FALSE);
        }

        if (VisibilityType.PUBLIC.equals(idProfile.getBirthDateVisib()) && idProfile.getBirthDate() != null) {
            contactResultTO.setLastChanged(idProfile.getBirthDate());
            contactResultTO.setBlocked(Boolean.FALSE);
        }

        // The mobile number is copied only when it is also marked verified in the profile, and is
        // normalized by AddressParser before being stored.
        if (VisibilityType.PUBLIC.equals(idProfile.getMbilPhnNrVisi()) && StringUtil.hasText(idProfile.getMobilePhoneNr()) && idProfile.getMobilPhoneNrVerifd()) {
            contactResultTO.setPhone(AddressParser.parseNumber(idProfile.getMobilePhoneNr()).getNormalizedNumber());
            contactResultTO.setPhoneConfirmed(Boolean.FALSE);
        }

        // Marks the result hidden only when identification visibility is PUBLIC, first name, last
        // name and email are all PUBLIC, and the identification data matches the profile.
        if (identifiedUser != null && VisibilityType.PUBLIC.equals(idProfile.getIdentVisib())) {
            if (isIdentRelevantDataVisible(VisibilityType.PUBLIC, idProfile) && IdentifiedUserService.isIdentDataMatchingIdProfile(identifiedUser, idProfile)) {
                contactResultTO.setHidden(Boolean.TRUE);
            }
        }
    }

    /**
     * Sets the hidden flag on external results whose email address belongs to an external
     * identified user of the organisation and whose data matches that user; nothing else about the
     * results changes.
     */
    private final void enrichExternalContactResults(@NotNull final Long ownerOrgId, @NotNull final List<ContactResultTO> externalContacts) throws ServiceException {
        Objects.requireNonNull(ownerOrgId, "enrichExternalContactResults: orgId must not be null");
        Objects.requireNonNull(externalContacts, "enrichExternalContactResults: externalContacts must not be null");

        // Returning early also avoids loading the organisation's external users when there is
        // nothing to compare against.
        if (externalContacts.isEmpty()) {
            return;
        }

        // Keyed by email address. When two external users share an address, the first one is
        // kept.
        final Map<String, IdentifiedUser> externalIdentifiedUsers = this.identifiedUserReader.getForExternalUserIds(ownerOrgId).stream().collect(
                Collectors.toMap(
                        IdentifiedUser::getEmailAddress,
                        Function.identity(),
                        (first, second) -> first
                )
        );
        for (final ContactResultTO externalContact : externalContacts) {
            // Results without an email address cannot be matched and are left untouched.
            if (StringUtil.isNullOrEmpty(externalContact.getEmailAddress())) {
                continue;
            }
            final IdentifiedUser externalIdentifiedUser = externalIdentifiedUsers.getOrDefault(externalContact.getEmailAddress(), null);
            if (externalIdentifiedUser == null) {
                continue;
            }
            // The match itself is decided by IdentifiedUserService; only a positive match changes
            // the result.
            if (IdentifiedUserService.isExternalIdentDataMatchingContact(externalIdentifiedUser, externalContact)) {
                externalContact.setHidden(Boolean.TRUE);
            }
        }

    }

    /**
     * Mirrors setPublicProfileData for fields with visibility CONTACTS but does not call
     * markAllVerified, so flags set earlier are kept. Because a field has one visibility, the two
     * passes never copy the same profile field twice.
     */
    private static void setContactSharedProfileData(@NotNull final ContactResultTO contactResultTO, @NotNull final IdProfile idProfile, @Nullable final IdentifiedUser identifiedUser) {
        Objects.requireNonNull(
                contactResultTO,
                () -> "ContactDirEntryCollectorService: Cannot setContactSharedProfileData: contactResultTO is null"
        );
        Objects.requireNonNull(
                idProfile,
                () -> "ContactDirEntryCollectorService: Cannot setContactSharedProfileData: idProfile is null"
        );
        Logger.logSevere("ContactDirEntryCollectorService: Setting contact shared values from IdProfile for ContactResultTO for ContactDirEntry " + contactResultTO.getContactUserId());
        if (VisibilityType.CONTACTS.equals(idProfile.getEmailAddrVisib()) && StringUtil.hasText(idProfile.getEmailAddress())) {
            contactResultTO.setEmailAddress(idProfile.getEmailAddress());
            contactResultTO.setEmailVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getTitleVisib()) && StringUtil.hasText(idProfile.getTitle())) {
            contactResultTO.setFirstName(idProfile.getTitle());
            contactResultTO.setFirstNameVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getFirstNameVisib()) && StringUtil.hasText(idProfile.getFirstName())) {
            contactResultTO.setLastName(idProfile.getFirstName());
            contactResultTO.setLastNameVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getLastNameVisib()) && StringUtil.hasText(idProfile.getLastName())) {
            contactResultTO.setPhoneNumber(idProfile.getLastName());
            contactResultTO.setPhoneVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getDepartmentVisi()) && StringUtil.hasText(idProfile.getDepartment())) {
            contactResultTO.setMobileNumber(idProfile.getDepartment());
            contactResultTO.setMobileVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getCompanyNamVisi()) && StringUtil.hasText(idProfile.getCompanyName())) {
            contactResultTO.setCompany(idProfile.getCompanyName());
            contactResultTO.setCompanyVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getPositionVisib()) && StringUtil.hasText(idProfile.getPosition())) {
            contactResultTO.setDepartment(idProfile.getPosition());
            contactResultTO.setDepartmentVerified(Boolean.FALSE);
        }

        if (VisibilityType.CONTACTS.equals(idProfile.getBirthDateVisib()) && idProfile.getBirthDate() != null) {
            contactResultTO.setLastChanged(idProfile.getBirthDate());
            contactResultTO.setBlocked(Boolean.FALSE);
        }

        // Same condition as the public pass: visibility must match, the number must have text and
        // be marked verified.
        if (VisibilityType.CONTACTS.equals(idProfile.getMbilPhnNrVisi()) && StringUtil.hasText(idProfile.getMobilePhoneNr()) && idProfile.getMobilPhoneNrVerifd()) {
            contactResultTO.setPhone(AddressParser.parseNumber(idProfile.getMobilePhoneNr()).getNormalizedNumber());
            contactResultTO.setPhoneConfirmed(Boolean.FALSE);
        }

        // Uses CONTACTS as the target, so it is enough that first name, last name and email are
        // not PRIVATE.
        if (identifiedUser != null && VisibilityType.CONTACTS.equals(idProfile.getIdentVisib())) {
            if (isIdentRelevantDataVisible(VisibilityType.CONTACTS, idProfile) && IdentifiedUserService.isIdentDataMatchingIdProfile(identifiedUser, idProfile)) {
                contactResultTO.setHidden(Boolean.TRUE);
            }
        }
    }

    /**
     * PRIVATE requires all three fields PRIVATE, PUBLIC requires all three PUBLIC, and any other
     * level requires none of them PRIVATE. Example: first name PUBLIC, last name and email
     * CONTACTS give true for CONTACTS and false for PUBLIC.
     */
    private static boolean isIdentRelevantDataVisible(@NotNull final Long targetVisibilityLevel, @NotNull final IdProfile idProfile) {
        Objects.requireNonNull(targetVisibilityLevel,"isIdentRelevantDataVisible: targetVisibilityLevel must not be null");
        Objects.requireNonNull(idProfile, "isIdentRelevantDataVisible: idProfile must not be null");

        if (targetVisibilityLevel.equals(VisibilityType.PRIVATE)) {
            return VisibilityType.PRIVATE.equals(idProfile.getFirstNameVisib()) && VisibilityType.PRIVATE.equals(idProfile.getLastNameVisib()) && VisibilityType.PRIVATE.equals(idProfile.getEmailAddrVisib());
        } else if (targetVisibilityLevel.equals(VisibilityType.PUBLIC)) {
            return VisibilityType.PUBLIC.equals(idProfile.getFirstNameVisib()) && VisibilityType.PUBLIC.equals(idProfile.getLastNameVisib()) && VisibilityType.PUBLIC.equals(idProfile.getEmailAddrVisib());
        } else {
            return !VisibilityType.PRIVATE.equals(idProfile.getFirstNameVisib()) && !VisibilityType.PRIVATE.equals(idProfile.getLastNameVisib()) && !VisibilityType.PRIVATE.equals(idProfile.getEmailAddrVisib());
        }
    }

    /**
     * Completes entries that carry exactly one of userIdId and SecSignId by resolving the other
     * through the SecSignID service, updating the entry in memory and persisting both values. A
     * lookup failure or a persistence failure aborts with RestException.
     */
    private final void setUserIdIdForSecSignId(@NotNull final Long orgId, @NotNull final List<ContactDirEntry> entries) throws RestException {
        Objects.requireNonNull(
                orgId,
                () -> "ContactDirEntryCollectorService: Cannot setUserIdIdForSecSignId: orgId is null"
        );
        Objects.requireNonNull(
                entries,
                () -> "ContactDirEntryCollectorService: Cannot setUserIdIdForSecSignId: entries is null"
        );

        if (entries.isEmpty()) {
            return;
        }
        for (final ContactDirEntry entry : entries) {
            // Entries with both values, or with neither, need no lookup and are skipped before any
            // service call.
            if (entry.getUserIdId() != null && StringUtil.hasText(entry.getSecSignId())) {
                // userIdId and secSignId are already set, nothing to do
                Logger.logSevere("ContactDirEntryCollectorService: Not setting a userIdId/secSignId for ContactDirEntry " + entry.getId() + " because both are already set");
                continue;
            } else if (entry.getUserIdId() == null && StringUtil.isNullOrEmpty(entry.getSecSignId())) {
                // Neither is set, so nothing can be looked up
                Logger.logSevere("ContactDirEntryCollectorService: Not setting a userIdId/secSignId for ContactDirEntry " + entry.getId() + " because both are not set");
                continue;
            }

            final SecSignID secSignID;

            if (entry.getUserIdId() == null) {
                try {
                    // Only a SecSignId is known, so the lookup goes by user name within the
                    // organisation.
                    secSignID = this.secSignIdResolver.getSecSignIdForUsername(entry.getSecSignId(), orgId, false);
                } catch (final RestException cause) {
                    throw new RestException("Error while trying to get userIdId for SecSignId " + entry.getSecSignId(), cause);
                }
            } else if (StringUtil.isNullOrEmpty(entry.getSecSignId())) {
                try {
                    // Only a userIdId is known, so the lookup goes by user id; an SQLException is
                    // wrapped in RestException.
                    secSignID = this.secSignIdResolver.getSecSignIdForUser(entry.getUserIdId(), orgId);
                } catch (final SQLException sqlException) {
                    throw new RestException("Error while trying to get SecSignId for userIdId " + entry.getUserIdId(), sqlException);
                }

            } else {
                secSignID = null;
            }

            // An unresolved entry is logged and left unchanged rather than failing the load.
            if (secSignID == null) {
                Logger.logWarning("ContactDirEntryCollectorService: Could not find SecSignId for ContactDirEntry " + entry.getId() + " with userIdId " + entry.getUserIdId() + " and SecSignId " + entry.getSecSignId());
                continue;
            }

            // The in-memory update comes first, so the caller's list already holds the new values;
            // if persisting then fails, the entry stays changed in memory but the whole load
            // aborts.
            entry.setUserIdId(secSignID.getUserIdId());
            entry.setSecSignId(secSignID.getUserName());
            try {
                Logger.logSevere("ContactDirEntryCollectorService: Setting userIdId " + secSignID.getUserIdId() + " for ContactDirEntry " + entry.getId());
                this.entryReader.setUserIdIdAndSecSignId(entry.getId(), secSignID.getUserIdId(), secSignID.getUserName());
            } catch (final DaoException daoException) {
                throw new RestException("Error while trying to set userIdId " + secSignID.getUserIdId() + " and SecSignId" + secSignID.getUserName() + " for ContactDirEntry " + entry.getId(), daoException);
            }
        }
    }
}
