/*
 * Manages a user's contact directories, their entries and their groups within an organisation,
 * with the two repositories for storage and the share service for access decisions. Entry writes
 * follow one path: resolveIdProfile fills in the contact's SecSignID and user ID, validateEntry
 * checks it, buildLookupEntry forms a probe from the directory plus one identifier, and the number
 * of matches decides between update, create and refusal. The collection methods first find or
 * create the user's one default directory and then pass each contact to addOrUpdateEntry.
 * Deletions remove group links and shares before the entry and directory rows.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirectoryService {

	/**
	 * The share service answers every access question here: which directories a user may read, and
	 * whether edits and creations are allowed in a directory.
	 */
	@Injected
	private ContactDirectoryRepository directoryDao;
	@Injected
	private ContactDirEntryRepository entryDao;
	@Injected
	private ContactDirectoryGroupService contactGroupService;
	@Injected
	private ContactDirectoryShareService permissionService;
	@Injected
	private ContactRequestService contactRequestService;
	/**
	 * Used only to look up an ID profile by email address, once the SecSignID lookup in
	 * resolveIdProfile has found nothing.
	 */
	@Injected
	private IdProfileService emailProfileService;
	/**
	 * Supplies the ID profile for a resolved SecSignID and the name parts that getPerson returns.
	 */
	@Injected
	private IdProfileStore idProfileService;
	@Injected
	private SecSignIdProvider secSignIdService;
	/**
	 * Provides the organisation theme whose translation names a newly created default directory.
	 */
	@Injected
	private OrgThemeService textService;
	/**
	 * Decides per organisation whether contacts may be collected automatically into default
	 * directories.
	 */
	@Injected
	private ContactDirConfigService settingsService;

	/**
	 * @return all contact directories of a user
	 */
	@NotNull
	public List<ContactCategoryTO> getContactDirectories(@NotNull Long orgId, @NotNull Long userIdId) throws RestException {
		// Null arguments fail at once with a NullPointerException, before the share service is
		// called.
		Objects.requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot getAllAddressbooksForUser: userIdId is null");
		return permissionService.getAllContactDirectoriesForUser(orgId, userIdId);
	}

    /**
     * Searches {@link welroren.secpki.bo.ContactDirGroup} records matching the given search
     * strings.
	 *
     * @param orgId        ID of the {@link Organisation} the {@link welroren.user.bo.UserId}
     *                     requesting the groups belongs to
     * @param userIdId     ID of the {@link welroren.user.bo.UserId} that requested the groups
     * @param groupName    search string for the groups' names
     * @param description  search string for the groups' {@link ContactDirectory}s description
     * @param searchSubDir whether to include {@link ContactDirGroup} records of sub-directories, or
     *                     not
	 *
     * @return a {@code List} of {@link ContactGroupTO} records matching the given search strings,
     * 		   or an empty {@code List}, if the {@code groupName} is null or empty
     * @throws RestException if the search failed
	 */
	public List<ContactGroupTO> getContactGroups(@NotNull final Long orgId,
												 @NotNull final Long userIdId,
												 final String groupName,
												 final String description,
												 final boolean searchSubDir)
			throws RestException {
		// A null or empty group name returns an immutable empty list, and no directory or group
		// lookup takes place.
		if (StringUtil.isNullOrEmpty(groupName)) return Collections.emptyList();

		// Limits the search to the directory IDs the share service reports for this user, so
		// groups in other directories are never returned.
		final List<Long> cdIds = permissionService
				.getAllContactDirectoriesForUser(orgId, userIdId)
				.stream()
				.map(ContactCategoryTO::getId)
				.collect(Collectors.toList());
		final List<ContactDirGroup> existing =
				this.contactGroupService.searchContactDirGroups(groupName, description, searchSubDir,
																cdIds);
		return this.toContactGroups(orgId, userIdId, existing);
	}

	/**
	 * The name parts and email address of the user's ID profile.
	 */
	public ContactDirPerson getPerson(@NotNull final Long userIdId) throws RestException {
		return this.idProfileService.getNameParts(userIdId);
	}

	/**
	 * The groups {@link #getContactGroups} finds for the group name, sub-directories included,
	 * sorted by their name, or their description for sortBy "description" (any case), when a sort
	 * attribute is given.
	 */
	public List<ContactGroupTO> searchContactGroups(@NotNull final Long orgId,
													@NotNull final Long userIdId,
													final String groupName,
													@Nullable final String sortBy,
													final boolean ascending)
			throws RestException {
		// Passes no description filter and always includes sub-directories. Sorting then works on
		// the returned list in place.
		final List<ContactGroupTO> groups = getContactGroups(orgId, userIdId, groupName, null, true);
		if (StringUtil.hasText(sortBy)) {
			// Only "description" in any case selects the description key, and any other non-blank
			// value sorts by name. Null keys count as empty and are lower-cased, so "beta",
			// "Alpha" and null sort as null, "Alpha", "beta". Descending order reverses that
			// ascending result.
			final boolean byDescription = "description".equalsIgnoreCase(sortBy);
			groups.sort(Comparator.comparing(g -> StringUtil.nullToEmpty(byDescription ? g.getDescription() : g.getName()).toLowerCase()));
			if (!ascending) Collections.reverse(groups);
		}
		return groups;
	}

	/**
	 * Turns groups into transfer objects and drops any group whose directory is not among the
	 * user's accessible directories. Each copy's description is replaced by its directory's name,
	 * which is the value searchContactGroups sorts on for "description".
	 */
	@NotNull
	private final List<ContactGroupTO> toContactGroups(@NotNull final Long orgId,
													   @NotNull final Long userIdId,
													   final List<ContactDirGroup> existing)
			throws RestException {
		final List<ContactGroupTO> result = new ArrayList<>();
		final List<ContactCategoryTO> allDirsOfUser =
				this.permissionService.getAllContactDirectoriesForUser(orgId, userIdId);

		for (ContactDirGroup group : existing) {
			ContactCategoryTO dir = allDirsOfUser.stream()
					.filter(d -> d.getId().equals(group.getContactDirectoryId()))
					.findFirst().orElse(null);
			// The group's directory is not accessible to this user, so the group is left out of
			// the result without an error.
			if (dir == null) continue;

			ContactGroupTO copy = BaseTransferObject.copyFromBusinessObject(group,
																			new ContactGroupTO());
			copy.setDescription(dir.getName());
			result.add(copy);
		}
		return result;
	}



	/**
	 * Creates the contact in the directory or updates the one entry that matches it, and refuses
	 * quietly in every other case. A missing permission or several matches are only logged, and
	 * the method returns with nothing written. Only a failure to validate, look up or write raises
	 * a RestException.
	 */
	public void addOrUpdateEntry(@NotNull Long orgId,
								 @NotNull Long userIdId,
								 @NotNull Long contactDirectoryId,
								 @NotNull ContactTO contact) throws RestException {

		Objects.requireNonNull(orgId, "Cannot addEntryToAddressbook: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot addEntryToAddressbook: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "Cannot addEntryToAddressbook: addressbook is null");
		Objects.requireNonNull(contact, "Cannot addEntryToAddressbook: entry is null");

		// Runs first because it can rewrite the contact's SecSignID and user ID, and both
		// validation and the lookup probe depend on those values.
		IdProfile idProfile = resolveIdProfile(orgId, contact);

		validateEntry(contact, idProfile);
		final ContactDirEntry lookupEntry = buildLookupEntry(contact, idProfile, contactDirectoryId);

		try {
			// The probe holds the directory ID and one identifier, so a match means an entry for
			// the same person already exists in this directory.
			List<ContactDirEntry> matchingEntries = this.entryDao.findMatching(lookupEntry);

			// Exactly one match is an update. It needs edit rights rather than create rights, and
			// without them the method returns having written nothing.
			if (matchingEntries.size() == 1) {
				if (!permissionService.isEditAllowed(orgId, userIdId, contactDirectoryId)) {
					Logger.logWarning("User is not allowed to update contact directory entry");
					return;
				}

				// The update targets the matched row by ID alone. Its new values come from
				// buildEntry, which carries no ID.
				ContactDirEntry where = new ContactDirEntry();
				where.setId(matchingEntries.get(0).getId());

				ContactDirEntry updated = buildEntry(contact, contactDirectoryId);
				this.entryDao.updateMatching(where, updated);

				return;
			} else if (!matchingEntries.isEmpty()) {
				Logger.logWarning("Error while creating address book entry. Reason: found multiple matching entries, no automatic update");
				return;
			}

			// No match: a new entry is saved only with create rights. Otherwise the warning below
			// is logged and the method returns.
			if (permissionService.isCreateAllowed(orgId, userIdId, contactDirectoryId)) {
				ContactDirEntry newEntry = buildEntry(contact, contactDirectoryId);
				// A contact that maps to a known user is linked by user ID, and a contact request
				// is sent unless the user added themselves.
				if (idProfile != null && idProfile.getUserIdId() != null) {
					newEntry.setUserIdId(idProfile.getUserIdId());

					if (!userIdId.equals(newEntry.getUserIdId())) {
						contactRequestService.sendContactRequest(orgId, userIdId, idProfile);
					}
				}
				entryDao.save(newEntry);
				return;
			}

			Logger.logWarning("User is not allowed to create contact directory entry");
			return;
		} catch (DaoException e) {
			throw new RestException("Error while creating contact directory entry with id. " +
					"Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A strict create. Missing create rights, an invalid email or any existing match throw a
	 * RestException instead of being logged, and an existing entry is never updated. The
	 * permission check runs before profile resolution, so a refused call does not change the
	 * contact.
	 */
	public void createEntry(@NotNull Long orgId,
							@NotNull Long userIdId,
							@NotNull Long contactDirectoryId,
							@NotNull ContactTO contact) throws RestException {

		Objects.requireNonNull(orgId, "Cannot createAddressbookEntry: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot createAddressbookEntry: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "Cannot createAddressbookEntry: address book is null");
		Objects.requireNonNull(contact, "Cannot createAddressbookEntry: entry is null");

		if (!permissionService.isCreateAllowed(orgId, userIdId, contactDirectoryId)) {
			throw new RestException("Could not create address book entry: User is not allowed to create");
		}

		IdProfile idProfile = resolveIdProfile(orgId, contact);
		validateEntry(contact, idProfile);
		final ContactDirEntry lookupEntry = buildLookupEntry(contact, idProfile, contactDirectoryId);

		if (StringUtil.hasText(contact.getEmailAddress())) {
			if (!AuthService.isValidEmailAddress(contact.getEmailAddress(), false, true)) {
				throw new RestException("Could not create address book entry: Email is invalid");
			}
		}

		try {
			List<ContactDirEntry> matchingEntries = this.entryDao.findMatching(lookupEntry);

			// One match means the person is already in the directory. Unlike addOrUpdateEntry, the
			// entry is not updated and the call fails.
			if (matchingEntries.size() == 1) {
				throw new RestException("Could not create address book entry: Entry with secsignid or email address already exists");
			} else if (matchingEntries.size() > 1) {
				throw new RestException("Error while creating address book entry. Reason: found multiple matching entries, no automatic update");
			}

			ContactDirEntry newEntry = buildEntry(contact, contactDirectoryId);
			if (idProfile != null && idProfile.getUserIdId() != null) {
				newEntry.setUserIdId(idProfile.getUserIdId());

				if (!userIdId.equals(newEntry.getUserIdId())) {
					contactRequestService.sendContactRequest(orgId, userIdId, idProfile);
				}
			}
			entryDao.save(newEntry);

		} catch (DaoException e) {
			throw new RestException("Error while creating contact directory entry with id. " +
					"Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Builds the duplicate-detection probe from the directory ID and at most one identifier. The
	 * first of these that is present is used: the contact's SecSignID, the profile's SecSignID
	 * user name, or the email address. Once validateEntry has passed, one of the three is always
	 * set.
	 */
	private static ContactDirEntry buildLookupEntry(@NotNull ContactTO newContact,
													@Nullable IdProfile idProfile,
													@NotNull Long contactDirectoryId) {

		Objects.requireNonNull(newContact, "Could not buildExistingContactDirEntryWhere: newContact is null");
		Objects.requireNonNull(contactDirectoryId, "Could not buildExistingContactDirEntryWhere: contactDirectoryId is null");

		ContactDirEntry where = new ContactDirEntry();
		where.setContactDirectoryId(contactDirectoryId);
		if (StringUtil.hasText(newContact.getSecSignId())) {
			where.setSecSignId(newContact.getSecSignId());
		} else if (idProfile != null && idProfile.getSecSignId() != null) {
			where.setSecSignId(idProfile.getSecSignId().getUserName());
		} else if (StringUtil.hasText(newContact.getEmailAddress())) {
			where.setEmailAddress(newContact.getEmailAddress());
		}

		return where;
	}

	/**
	 * Rejects a contact that has none of the identifiers buildLookupEntry uses, a description over
	 * 255 characters, or a non-blank email address that fails the format check.
	 */
	private final void validateEntry(ContactTO contact, @Nullable IdProfile idProfile) throws RestException {

		if (!hasIdentifier(contact, idProfile)) throw new RestException("Could not create/update address book entry: No email address or secsignid provided");
		// The description is stored as the entry's mobile phone number by buildEntry, which
		// explains the wording of the error message. A length of exactly 255 is still accepted.
		if (contact.getDescription() != null) {
			if (contact.getDescription().length() > 255)
				throw new RestException("Could not create/update address book entry: Given mobile phone number is longer than 255 characters");
		}

		if (StringUtil.hasText(contact.getEmailAddress())) {
			if (!AuthService.isValidEmailAddress(contact.getEmailAddress(), false, true)) {
				throw new RestException("Did not create/ update an address book entry: Given email address is in invalid format: " + contact.getEmailAddress());
			}
		}
	}

	/**
	 * Copies the contact's fields onto a new entry without an ID, so the result serves both as a
	 * new row and as the set of values for an update by ID. The contact's description goes into
	 * the mobile phone number field.
	 */
	private final ContactDirEntry buildEntry(@NotNull ContactTO contact,
											 @NotNull Long contactDirectoryId) {

		Objects.requireNonNull(contact);
		Objects.requireNonNull(contactDirectoryId);

		ContactDirEntry entry = new ContactDirEntry();

		entry.setContactDirectoryId(contactDirectoryId);

		entry.setSecSignId(contact.getSecSignId());
		entry.setUserIdId(contact.getUserIdId());

		entry.setDepartment(contact.getDepartment());
		entry.setTitle(contact.getTitle());
		entry.setLastName(contact.getLastName());
		entry.setEmailAddress(contact.getEmailAddress());

		entry.setCompanyName(contact.getCompanyName());
		entry.setFirstName(contact.getFirstName());
		entry.setMobilePhoneNr(contact.getDescription());
		entry.setBirthdate(contact.getBirthdate());
		entry.setPosition(contact.getPosition());

		entry.setExtMerchant(contact.getExtMerchant());
		entry.setExtContact(contact.getExtContact());

		return entry;
	}

	/**
	 * Checks the same three sources, in the same order, that buildLookupEntry picks an identifier
	 * from.
	 */
	private static boolean hasIdentifier(@NotNull ContactTO contact, @Nullable IdProfile idProfile) {
		return (StringUtil.hasText(contact.getSecSignId()))
				|| (idProfile != null && idProfile.getSecSignId() != null)
				|| (StringUtil.hasText(contact.getEmailAddress()));
	}

	/**
	 * Looks up the user behind the contact and changes the contact as it goes. A found SecSignID
	 * replaces the contact's SecSignID with its user name, and a profile with a user ID writes
	 * that ID onto the contact. Returns null when neither the SecSignID lookup nor the email
	 * lookup finds a profile.
	 */
	@Nullable
	public IdProfile resolveIdProfile(@NotNull final Long orgId, @NotNull final ContactTO contact) throws RestException {
		Objects.requireNonNull(orgId, "Cannot getIdProfileForEntry: orgId is null");
		Objects.requireNonNull(contact, "Cannot getIdProfileForEntry: contact is null");
		IdProfile idProfile = null;
		String identifier = contact.getSecSignId();
		if (StringUtil.isNullOrEmpty(identifier)) {
			identifier = contact.getSignerName();
		}
		if (StringUtil.isNullOrEmpty(identifier)) {
			identifier = contact.getEmailAddress();
		}
		// A RestException from the SecSignID lookup counts as no match, so the email fallback
		// below still runs.
		try {
			//check secsignid
			SecSignID secSignId = this.secSignIdService.getSecSignIdForUsername(identifier, orgId, false);
			if (secSignId != null) {
				contact.setSecSignId(secSignId.getUserName());
				idProfile = this.idProfileService.getIdProfile(secSignId);
			}
		} catch (RestException e) {
			//do nothing, checking only
		}

		// The email fallback runs only when no profile has been found yet. Its ServiceException,
		// unlike the SecSignID error above, is raised to the caller.
		if (idProfile == null && StringUtil.hasText(contact.getEmailAddress())) {
			try {
				idProfile = this.emailProfileService.getIdProfileByEmail(contact.getEmailAddress(), false);
			} catch (ServiceException e) {
				throw new RestException("Error while trying to get IdProfile for email address " + contact.getEmailAddress(), e);
			}
		}

		// Sets the user ID that buildEntry later copies into the stored entry.
		if (idProfile != null && idProfile.getUserIdId() != null) {
			contact.setUserIdId(idProfile.getUserIdId());
		}

		return idProfile;
	}

	/**
	 * Collects one contact into the user's default directory through addOrUpdateEntry. When the
	 * organisation has collection disabled, the call only logs and returns, and no default
	 * directory is created.
	 */
	public void ensureContactCollected(
			@NotNull ContactTO contact,
			@NotNull Long userIdId,
			@NotNull Long orgId,
			@NotNull String language) throws RestException {
		Objects.requireNonNull(contact, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: contact is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: userIdId is null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: orgId is null");
		Objects.requireNonNull(language, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: language is null");

		if (!settingsService.isCollectionAllowed(orgId)) {
			Logger.logSevere("ContactDirectoryService: Not collecting " + contact + " in contact directory because collection is disabled.");
			return;
		}

		ContactDirectory defaultDir = ensureDefaultDirectory(orgId, userIdId, language);

		addOrUpdateEntry(orgId, userIdId, defaultDir.getId(), contact);
	}

	/**
	 * Adds the other party of each accepted contact request to the user's default directory. Every
	 * request is checked before anything is written, but a failure during the write loop leaves
	 * the contacts already collected in place.
	 */
	public void ensureRequestContactsCollected(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull String language,
			@NotNull Set<Long> contactRequestIds) throws RestException {

		Objects.requireNonNull(orgId, "ensureContactRequestContactCollectedInDefaultDirectory: orgId must not be null");
		Objects.requireNonNull(userIdId, "ensureContactRequestContactCollectedInDefaultDirectory: userIdId must not be null");
		Objects.requireNonNull(language, "ensureContactRequestContactCollectedInDefaultDirectory: language must not be null");
		Objects.requireNonNull(contactRequestIds, "ensureContactRequestContactCollectedInDefaultDirectory: contactRequestIds must not be null");

		Logger.logSevere("ContactDirectoryService: Ensuring contacts of contact requests " + contactRequestIds + " are collected in default contact directory");

		// An empty set returns before the default directory is looked up, so no directory is
		// created for it.
		if (contactRequestIds.isEmpty()) {
			return;
		}

		ContactDirectory defaultDir = ensureDefaultDirectory(orgId, userIdId, language);

		List<ContactRequestTO> contactRequests = contactRequestService.getContactRequests(new HashSet<>(contactRequestIds));
		// Any request that is not ACCEPTED, or that this user is not part of, aborts the whole
		// call before any entry is written.
		for (ContactRequestTO contactRequest : contactRequests) {
			if (!CntReqStatusType.ACCEPTED.equals(contactRequest.getContactReqStatus())) {
				throw new RestException("ContactDirectoryService: Cannot add contact request contact to default contact directory: contact request " + contactRequest.getContactRequestId() + " is not accepted");
			}
			if (!userIdId.equals(contactRequest.getRequesterUserId()) && !userIdId.equals(contactRequest.getRecipientUserId())) {
				throw new RestException("ContactDirectoryService: Cannot add contact request contact to default contact directory: userIdId " + userIdId + " is not party to contact request " + contactRequest.getContactRequestId());
			}
		}

		// the contact is the other party of each request
		Set<Long> contactUserIds = contactRequests.stream()
				.map(
						r -> r.getRequesterUserId().equals(userIdId)
								? r.getRecipientUserId()
								: r.getRequesterUserId()
				)
				.collect(Collectors.toSet());

		// Parties are de-duplicated by the set. For user 5 with requests 5→7 and 7→5, only user 7
		// is collected.
		for(Long contactUserId: contactUserIds) {
			SecSignID secSignId;
			try {
				secSignId = secSignIdService.getSecSignIdForUser(contactUserId, orgId);
			} catch (SQLException e) {
				throw new RestException("ContactDirectoryService: Error while trying to get SecSignId of userIdId " + contactUserId, e);
			}
			// A party without a SecSignID aborts the call, because the ContactTO needs one as its
			// identifier.
			if (secSignId == null) {
				throw new RestException("ContactDirectoryService: Could not collect userIdId " + userIdId + " in default contact directory - no SecSignId found for userIdId");
			}

			ContactTO contactTO = new ContactTO();
			contactTO.setUserIdId(contactUserId);
			contactTO.setSecSignId(secSignId.getUserName());

			addOrUpdateEntry(orgId, userIdId, defaultDir.getId(), contactTO);
		}
	}

	/**
	 * Returns the user's only default directory in the organisation and creates one when none
	 * exists. More than one default directory is an error, because callers need a single target.
	 */
	private final ContactDirectory ensureDefaultDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull String language) throws RestException {
		Objects.requireNonNull(userIdId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: userIdId is null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: orgId is null");
		Objects.requireNonNull(language, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: language is null");

		ContactDirectory probe = new ContactDirectory();
		probe.setIsDefault(Boolean.TRUE);
		probe.setOrgId(orgId);
		probe.setOwnerId(userIdId);

		List<ContactDirectory> defaultDirs = null;
		try {
			defaultDirs = directoryDao.findMatching(probe);
		} catch (DaoException e) {
			throw new RestException("Error while trying to find default contact directory for userIdId " + userIdId, e);
		}

		if (defaultDirs.size() > 1) throw new RestException("Found multiple default contact directories for orgId " + orgId + " ; userIdId " + userIdId);
		if (defaultDirs.size() == 1) return defaultDirs.get(0);

		return createDefaultDirectory(orgId, userIdId, language);
	}

	/**
	 * Saves a new default directory named by the organisation theme's translation for the given
	 * language. An empty language throws IllegalArgumentException, not RestException. Callers use
	 * the ID of the returned object, which is the same object passed to save.
	 */
	private final ContactDirectory createDefaultDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull String language) throws RestException {
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot createDefaultContactDirectory: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: Cannot createDefaultContactDirectory: userIdId is null");
		Objects.requireNonNull(language, "ContactDirectoryService: Cannot createDefaultContactDirectory: language is null");

		if (StringUtil.isNullOrEmpty(language)) throw new IllegalArgumentException("ContactDirectoryService: Cannot createDefaultContactDirectory: language is empty");

		ContactDirectory defaultDir = new ContactDirectory();
		defaultDir.setIsDefault(Boolean.TRUE);
		defaultDir.setOrgId(orgId);
		defaultDir.setOwnerId(userIdId);

		OrgTheme orgTheme = textService.getThemeOf(orgId);
		defaultDir.setName(orgTheme.translate("96001012", language));
		try {
			directoryDao.save(defaultDir);
		} catch (DaoException e) {
			throw new RestException("Error while trying to create default contact directory for userIdId " + userIdId, e);
		}

		return defaultDir;
	}

	/**
	 * Returns the directory only if the share service lists it for this user, and null otherwise.
	 * A directory that does not exist and one the user cannot access give the same null result and
	 * the same warning.
	 */
	@Nullable
	public ContactCategoryTO getContactDirectoryForUser(
			@NotNull Long contactDirectoryId,
			@NotNull Long orgId,
			@NotNull Long userIdId) throws RestException {
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryService: Could not getContactDirectoryForUser: contactDirectoryId is null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: Could not getContactDirectoryForUser: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: Could not getContactDirectoryForUser: userIdId is null");

		ContactCategoryTO result = permissionService.getAllContactDirectoriesForUser(orgId, userIdId)
				.stream()
				.filter(d -> d.getId().equals(contactDirectoryId))
				.findFirst()
				.orElse(null);

		if (result == null) {
			Logger.logWarning("ContactDirectoryService: User " + userIdId + " tried to access contact directory " + contactDirectoryId + ", but directory does not exist or user does not have access to it.");
		}

		return result;
	}

	/**
	 * Overwrites one entry, found by its link ID, with the fields of the link object. A missing
	 * entry or missing edit rights on the entry's own directory throw a RestException. These are
	 * raised inside the try block but are not DaoExceptions, so they pass through unwrapped.
	 */
	public void updateEntry(ContactLinkTO contactLinkTO, Long orgId, Long userIdId)
			throws RestException {

		Objects.requireNonNull(contactLinkTO);
		Objects.requireNonNull(contactLinkTO.getLinkId());
		Objects.requireNonNull(orgId);
		Objects.requireNonNull(userIdId);

		try {
			ContactDirEntry existing = entryDao.findById(contactLinkTO.getLinkId());

			if (existing == null) throw new RestException("Could not find contact directory entry with id " + contactLinkTO.getLinkId());

			if (!permissionService.isEditAllowed(orgId, userIdId, existing.getContactDirectoryId())) throw new RestException("User " + userIdId + " is not allowed to update contact directory entry with id " + contactLinkTO.getLinkId());

			ContactDirEntry where = new ContactDirEntry();
			where.setId(contactLinkTO.getLinkId());
			// The values come from the link object alone. The where object restricts the update to
			// the single row with this ID.
			ContactDirEntry updated = BaseTransferObject.toBusinessObject(contactLinkTO, new ContactDirEntry());

			entryDao.updateMatching(where, updated);

		} catch (DaoException e) {
			throw new RestException("Error while updating contact directory entry with id " + contactLinkTO.getLinkId() + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Copies entries into a target directory through addOrUpdateEntry, so a copy whose person
	 * already exists once in the target updates that entry instead of creating a duplicate. The
	 * user needs edit rights on the target and read access to every source entry's directory.
	 */
	public void copyEntries(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull List<Long> entryIds,
			@NotNull Long targetContactDirectoryId) throws RestException {

		Objects.requireNonNull(entryIds, "ContactDirectoryService: Cannot copyEntry: contactDirEntryIds is null");
		Objects.requireNonNull(targetContactDirectoryId, "ContactDirectoryService: Cannot copyEntry: targetContactDirectoryId is null");

		// An empty list returns before any permission check or lookup.
		if (entryIds.isEmpty()) return;

		if (!permissionService.isEditAllowed(orgId, userIdId, targetContactDirectoryId)) throw new RestException("User " + userIdId + " is not allowed to update contact directory entry with id " + targetContactDirectoryId);

		List<ContactDirEntry> entriesToCopy;
		try {
			ContactDirEntry probe = new ContactDirEntry();
			// Selects the source entries whose IDs are in entryIds. IDs that match no row simply
			// produce no copy.
			probe.addCondition("contactDirEntryId", 12, entryIds);
			entriesToCopy = this.entryDao.findMatching(probe);
		} catch (DatabaseException | DaoException e) {
			throw new RestException("Cannot copy entry with id " + entryIds, e);
		}

		final Set<Long> readableDirIds = permissionService.getAllContactDirectoriesForUser(orgId, userIdId)
				.stream()
				.map(ContactCategoryTO::getId)
				.collect(Collectors.toSet());
		// All entries are checked before the first copy, so one unreadable entry makes the whole
		// call fail with nothing copied.
		for (ContactDirEntry entry : entriesToCopy) {
			if (!readableDirIds.contains(entry.getContactDirectoryId())) {
				throw new RestException("User " + userIdId + " is not allowed to read contact directory entry with id " + entry.getId());
			}
		}

		// Each copy still passes through validation, and a missing create or edit right there is
		// only logged rather than thrown.
		for (ContactDirEntry entry : entriesToCopy) {
			final ContactTO copyTo = BaseTransferObject.copyFromBusinessObject(entry, new ContactTO());
			addOrUpdateEntry(orgId, userIdId, targetContactDirectoryId, copyTo);
		}
	}




	/**
	 * Updates a directory's fields from the transfer object. The match requires the ID, the
	 * organisation and the owner, so a caller who does not own the directory matches no row and
	 * nothing changes.
	 */
	public void updateDirectory(ContactCategoryTO contactCategoryTO, Long orgId, Long userIdId)
			throws RestException {

		Objects.requireNonNull(contactCategoryTO);
		Objects.requireNonNull(contactCategoryTO.getId());
		Objects.requireNonNull(orgId);
		Objects.requireNonNull(userIdId);

		try {
			ContactDirectory where = new ContactDirectory();
			where.setId(contactCategoryTO.getId());
			where.setOrgId(orgId);
			where.setOwnerId(userIdId);

			ContactDirectory updated = BaseTransferObject.toBusinessObject(contactCategoryTO, new ContactDirectory());

			directoryDao.updateMatching(where, updated);

		} catch (DaoException e) {
			throw new RestException("Error while updating contact directory entry with id " + contactCategoryTO.getId() + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Needs edit rights on the directory. Group memberships of the entries are removed before the
	 * entries themselves.
	 */
	public void deleteEntries(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull Long contactDirectoryId,
			@NotNull List<Long> contactDirEntryIds) throws RestException {

		if (!permissionService.isEditAllowed(orgId, userIdId, contactDirectoryId)) throw new RestException("User " + userIdId + " is not allowed to delete entries on contact directory " + contactDirectoryId);

		try {
			this.contactGroupService.deleteEntryInAllGroups(orgId, userIdId, contactDirectoryId, contactDirEntryIds);
			this.entryDao.deleteContactDirEntries(orgId, userIdId, contactDirectoryId, contactDirEntryIds);

		} catch (DaoException e) {
			throw new RestException("Error while deleting contact directory entry with id " + contactDirEntryIds + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only the owner may delete a directory. Its groups go first, then its shares, then its
	 * entries and finally the directory row.
	 */
	public void deleteDirectory(Long contactDirectoryId, Long orgId, Long userIdId)
			throws RestException {

		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryService: deleteContactDirectory contactDirectoryId Cannot be null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");

		final ContactDirectory dir;
		try {
			dir = this.directoryDao.findById(contactDirectoryId);
		} catch (DaoException e) {
			throw new RestException("ContactDirectoryService: Error while checking if userIdId " + userIdId + " is owner of contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
		}
		// The owner is compared with the caller through a fresh lookup, so a shared user with edit
		// rights is still refused.
		if (!dir.getOwnerId().equals(userIdId)) throw new RestException("User " + userIdId + " is not allowed to delete contact directory " + contactDirectoryId + " - Only the owner is allowed to delete the directory!");

		this.contactGroupService.deleteAllGroupsOfContactDirectory(orgId, userIdId, contactDirectoryId);
		this.permissionService.deleteSharesForDirectory(orgId, userIdId, contactDirectoryId);
		deleteDirectoryRecords(orgId, userIdId, contactDirectoryId);
	}

	/**
	 * Removes everything the user owns in the organisation: share records first, then the groups
	 * of each owned directory, then all entries, then the directories. Repository failures here
	 * can surface directly as DaoException as well as RestException.
	 */
	public void deleteAllDirectories(@NotNull Long orgId, @NotNull Long userIdId) throws RestException, DaoException {
		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");

		permissionService.deleteAllContactDirSharesForUser(userIdId);

		final ContactDirectory probe = new ContactDirectory();
		probe.setOrgId(orgId);
		probe.setOwnerId(userIdId);

		final List<ContactDirectory> allDirs = this.directoryDao.findMatching(probe);

		for (ContactDirectory dir : allDirs) {
			this.contactGroupService.deleteAllGroupsOfContactDirectory(orgId, userIdId, dir.getDirectoryId());
		}

		// Entries are removed after the groups that reference them and before the directories that
		// contain them.
		this.entryDao.deleteAllContactDirEntries(orgId, userIdId);

		ContactDirectory where = new ContactDirectory();
		where.setOrgId(orgId);
		where.setOwnerId(userIdId);
		this.directoryDao.remove(where);

	}

	/**
	 * Turns entries that point at a user into entries with no user link. It matches entries by
	 * user ID or, when a SecSignID is given, by that SecSignID, and the update writes only the
	 * userIdId and secSignId attributes, which the fresh conversion object leaves unset.
	 */
	public void convertEntriesToExternal(@NotNull Long userIdId, @Nullable String secSignId) throws RestException {
		Objects.requireNonNull(userIdId, "convertContactDirectoryEntriesToExternalUser: userIdId must not be null");

		final ContactDirEntry entry = new ContactDirEntry();
		entry.setUserIdId(userIdId);

		// Without a SecSignID, only entries linked by user ID are converted.
		if (StringUtil.hasText(secSignId)) {
			ContactDirEntry filter = new ContactDirEntry();
			filter.setSecSignId(secSignId);
			try {
				entry.addOrPattern(filter);
			} catch (ContactDirectoryEntryException e) {
				throw new RestException("Error while building SQL to convert internal contact to external contact", e);
			}
		}

		final ContactDirEntry conversion = new ContactDirEntry();
		conversion.addSelectedAttributes("userIdId", "secSignId");

		try {
			// The count of changed entries is logged. Zero matches is not treated as an error.
			long count = this.entryDao.updateMatching(entry, conversion);
			Logger.logSevere("Converted " + count + " ContactDirEntries from internal contact with userIdId " + userIdId + " or secsignid " + secSignId + " to external contact");
		} catch (DaoException e) {
			throw new RestException("Error while trying to convert internal contacts of userIdId " + userIdId + " or secsignId " + secSignId + " to external contact", e);
		}
	}

	/*
	 * Removes all ContactDirEntry and ContactDirectory records of the given contact directory!
	 */
	private final void deleteDirectoryRecords(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull Long contactDirectoryId) throws RestException {

		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectories orgId Cannot be null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: deleteContactDirectories userIdId Cannot be null");

		try {
			// Entries are deleted before the directory row they belong to. The row is then matched
			// by ID, organisation and owner, so only the owner's directory is removed.
			long removed = this.entryDao.deleteAllInContactDirectory(orgId, userIdId, contactDirectoryId);
			Logger.logSevere("Removed " + removed + " entries from ContactDirEntry table for userIdId '" + userIdId + "'");

			ContactDirectory where = new ContactDirectory();
			where.setId(contactDirectoryId);
			where.setOrgId(orgId);
			where.setOwnerId(userIdId);
			removed = this.directoryDao.deleteMatching(where);
			Logger.logSevere("Removed " + removed + " entries from ContactDirectory table for userIdId '" + userIdId + "'");
		} catch (DaoException e) {
			throw new RestException("Error while deleting contact directory with id " + contactDirectoryId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

}
