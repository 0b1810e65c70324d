/*
 * Gathers bulk-signature signers from uploaded files, text, groups or single IDs and keeps them in
 * one map in the per-session cache, grouped under a key for each import source. It also builds
 * bulk signature processes in the database: each portfolio document is copied once per step signer
 * and its annotations are bound to the copies. Signer maps are column-oriented: keys such as
 * "SecSignId", "E-Mail", "Vorname" and "Nachname" map to parallel lists, and index i across all
 * lists is one signer. getBulkSignParameters and setSignerSession read and write the shared
 * session map, and addImportedSigners removes signers already held there. All database calls share
 * the injected connection, and findBulkSignProcess is the only method that commits.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.BulkSignatureProcess.ImportSource;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Default impl.: {@link BulkSignService}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class BulkSignServiceImpl implements BulkSignService {

	/**
	 * Passed to the DAOs and ActionRunner instances this class builds itself.
	 */
	@Injected
	private RequestContext rc;

	/**
	 * Every DAO call here runs on this one connection; apart from findBulkSignProcess, committing
	 * is left to whoever owns it.
	 */
	@Injected
	private Connection con;

	/**
	 * Supplies the organization and user IDs for lookups, and keys the session cache.
	 */
	@Injected
	private SessionContext ctx;

	/**
	 * Source of portfolio steps and their signers.
	 */
	@Injected
	private WorkflowPortfolioStepService wfService;

	/** {@inheritDoc} */
	@Override
	public void signBulk(List<HttpContent> uploadedFiles, Boolean externalSigning) throws ParseException, IOException, RestException, SQLException, DatabaseException {
		// Combine all signers from the files
		Map<String, List<String>> mergedSigners = new HashMap<>();

		// Pairs each uploaded file with its own signer map, so that file metadata can be attached
		// per file once every file has been merged.
		List<Map<String, Object>> filenames = new ArrayList<>();
		for (HttpContent uploadedFile : uploadedFiles) {
			// Each file is parsed, validated and filled with profile data before merging, so one
			// bad file aborts the whole call before anything reaches the session.
			Map<String, List<String>> signers = SignerImportUtil.parseSigners(uploadedFile);
			SignerImportUtil.validateSigners(uploadedFile, signers);
			fillSignerProfiles(signers, ctx.getOrgId());
			SignerImportUtil.mergeSignerMaps(signers, mergedSigners);

			Map<String, Object> parsedFilenamesWithSigners = new HashMap<>();
			parsedFilenamesWithSigners.put("fileContent", uploadedFile);
			parsedFilenamesWithSigners.put("signers", signers);
			filenames.add(parsedFilenamesWithSigners);
		}
		// Signers already in the session are merged in as well, so normalization covers them
		// together with the new files.
		Map<String, Object> sessionMap = this.getBulkSignParameters();
		if (!MapUtils.isEmpty(sessionMap)) {
			Map<String, List<String>> signers = SignerImportUtil.copySignerMap(sessionMap);
			SignerImportUtil.mergeSignerMaps(signers, mergedSigners);
		}

		SignerImportUtil.normalizeSigners(mergedSigners);

		// Only add filename after merging
		filenames.forEach(record -> addImportedSigners((Map<String,List<String>>) record.get("signers"), ImportSource.CSV,
								(HttpContent) record.get("fileContent"), null, null, externalSigning));
	}

	/** {@inheritDoc} */
	@Override
	public void signDocument(Map<String, List<String>> imports, ImportSource type, HttpContent file, String set, String groupName, Boolean isExternal)
				throws RestException, SQLException, DatabaseException {
		// Cleaning comes before the profile lookup, so only the cleaned IDs are checked against
		// the organization.
		SignerImportUtil.cleanSigners(imports);
		fillSignerProfiles(imports, ctx.getOrgId());

		// Snapshot taken before the session merge: addImportedSigners receives only this call's
		// signers, while the caller's imports map is also merged with the session signers.
		Map<String, List<String>> toFilter = CollectionUtils.copyMap(imports);
		Map<String,Object> sessionMap = this.getBulkSignParameters();
		if (!MapUtils.isEmpty(sessionMap)) {
			Map<String,List<String>> signers = SignerImportUtil.copySignerMap(sessionMap);
			SignerImportUtil.mergeSignerMaps(signers, imports);
			SignerImportUtil.normalizeSigners(imports);
		}

		addImportedSigners(toFilter, type, file, set, groupName, isExternal);
	}

	/** {@inheritDoc} */
	@Override
	public void processBulkSign(Map<String, Object> sessionMap) throws RestException, SQLException, DatabaseException {
		// Import session parameters to the current session
		Map<String, List<String>> signers = SignerImportUtil.copySignerMap(sessionMap);
		// Cleans the copied signers and fills in their profiles; an unknown SecSignID raises a
		// RestException from fillSignerProfiles.
		SignerImportUtil.cleanSigners(signers);
		fillSignerProfiles(signers, ctx.getOrgId());
		// Store current signer count in the session object
		sessionMap.put("totalSignerCount", signers.get("E-Mail").size());
		// Replaces the whole session map with a copy of the given map, including the new count.
		setSignerSession(sessionMap);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBulkSignProcess(Long portfolioId, Long currentStep) throws SQLException, ServiceException, MaxLengthException, DatabaseException {
		// Loads the whole portfolio, changes only its current step id and writes the row back.
		Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");

		WorkflPortfolio workflPortfolio = DaoFactory.getDao(PortfolioMapper.class).findById(portfolioId,con);
		workflPortfolio.setCurrentStepId(currentStep);
		DaoFactory.getDao(PortfolioMapper.class).update(workflPortfolio,con);
	}

	/** {@inheritDoc} */
	@Override
	public BulkSignProcess findBulkSignProcess(Long portfolioId) throws DatabaseException, SQLException, ServiceException, RestException {
		Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");

		// The new process row is inserted first, so the value getPortfolioId returns afterwards
		// can become the portfolio's start step id.
		BulkSignProcess bulkSignProcess = new BulkSignProcess();
		BulkSignProcessDao dao = new BulkSignProcessDao(rc,null);
		dao.insert(bulkSignProcess,con);

		restartBulkSignProcess(portfolioId, bulkSignProcess.getPortfolioId());
		resetPortfolioStatus(portfolioId);
		// A single commit covers the insert and both portfolio updates.
		this.con.commit();

		return bulkSignProcess;
	}

	/** {@inheritDoc} */
	@Override
	public void resetBulkSignProcesses() {
		// Runs the reset action for the current user and organization on the shared connection.
		new ActionRunner(this.rc).run(new ResetBulkSignAction(ctx.getUserId(),ctx.getOrgId()),con);
	}

	/** {@inheritDoc} */
	@Override
	public void handleBulkSignError(RestException err, Long portfolio) {
		Objects.requireNonNull(portfolio, "Given portfolioId of the bulk signature portfolio must not be null.");
		// Passes the error and portfolio to the action, scoped to the current user and
		// organization.
		new ActionRunner(this.rc).run(new HandleBulkSignErrorAction(ctx.getUserId(),ctx.getOrgId(), err, portfolio), con);
	}

	/** {@inheritDoc} */
	@Override
	public void saveBulkSignProcess(BulkSignProcess process) throws RestException {
		// Calls delete on the process and wraps ServiceException or SQLException in a
		// RestException with status 500.
		Objects.requireNonNull(process, "Given initialized bulkSignProcess of the initialized portfolio must not be null.");

		try {
			DaoFactory.getDao(BulkSignProcessDao.class).delete(process, con);
		} catch (ServiceException | SQLException err) {
			throw new RestException("Error deleting Bulk Signature Process Initializer.", 500, err);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void restartBulkSignProcess(Long portfolioId, Long bulkSignProcess) throws ServiceException, SQLException, DatabaseException {
		// Only the start step id is set here; this object supplies the values for updateWhere.
		WorkflPortfolio updatedPortfolio = new WorkflPortfolio();
		updatedPortfolio.setStartStepId(bulkSignProcess);

		// Carries only the portfolio id and supplies the match condition for updateWhere.
		WorkflPortfolio whereUserId = new WorkflPortfolio();
		whereUserId.setId(portfolioId);

		DaoFactory.getDao(PortfolioMapper.class).updateWhere(updatedPortfolio, whereUserId, con);
	}

	public void resetPortfolioStatus(Long portfolioId) throws ServiceException, SQLException, DatabaseException {
		WorkflPortfolio portfolio = new WorkflPortfolio();
		// Status and lock state receive the same fixed value.
		portfolio.setStatus(51);
		portfolio.setLockStateId(51);

		WorkflPortfolio whereUserId = new WorkflPortfolio();
		whereUserId.setId(portfolioId);

		DaoFactory.getDao(PortfolioMapper.class).updateWhere(portfolio, whereUserId, con);
	}

	/** {@inheritDoc} */
	@Override
	public BulkSignProcess getBulkSignProcess(Long portfolioId) throws ServiceException, SQLException, DatabaseException, RestException, CloneNotSupportedException {
		// Fails with status 500 unless the portfolio has at least one document.
		List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolioId(portfolioId,true,con);
		if (CollectionUtils.isEmpty(documents)) {
			throw new RestException("No Workflow Documents have been uploaded",500);
		}

		// Also fails with status 500 when no step signers exist, before anything is inserted.
		List<WflPfStepSigner> signers = DaoFactory.getDao(PortfolioStepSignerDao.class).getSignersByStep(portfolioId, this.con);
		if (CollectionUtils.isEmpty(signers)) {
			throw new RestException("No Step Signers are assigned to the portfolio",500);
		}

		// The process is inserted before the documents are copied, and its id becomes the
		// portfolio's start step.
		BulkSignProcess process = new BulkSignProcess();
		DaoFactory.getDao(BulkSignProcessDao.class).insert(process, this.con);
		this.restartBulkSignProcess(portfolioId, process.getPortfolioId());

		// Example: 2 documents and 3 signers give 6 document copies with 6 doc-signer rows, then 3
		// step-signer rows from saveStepSigners; nothing is committed here.
		this.signDocuments(documents,signers);

		this.saveStepSigners(signers, process);

		return process;
	}

	/** {@inheritDoc} */
	@Override
	public @NotNull Map<String, List<String>> getSignerMapping(@NotNull String groupName, @Nullable Long contactGroupId) throws SQLException, ServiceException, RestException {
		// The null check runs first, so the empty-name branch below is reached only for an empty
		// name.
		Objects.requireNonNull(groupName, "BulkSignServiceImpl.parseSignersFromGroupInput() - groupName must not be null");

		Map<String, List<String>> groupImportedSignersMap = new HashMap<>();

		if (StringUtil.isNullOrEmpty(groupName)) {
			Logger.logSevere("No Group have been provided in the HTTP-Request Header.");
			return groupImportedSignersMap;	// empty group
		}

		// A contact group id takes precedence over the group name.
		if (contactGroupId != null) {
			return getContactDirEntriesFromGroup(contactGroupId, groupImportedSignersMap);
		} else {
			return getUsersFromGroup(groupName, groupImportedSignersMap);
		}
	}

	private final @NotNull Map<String, List<String>>
	getUsersFromGroup(@NotNull String groupName, @NotNull Map<String, List<String>> groupImportedSignersMap) throws SQLException, ServiceException, RestException {
		Objects.requireNonNull(groupName, "BulkSignServiceImpl.getUsersFromSPUsergroup() - groupName must not be null");
		Objects.requireNonNull(groupImportedSignersMap, "BulkSignServiceImpl.getUsersFromSPUsergroup() - groupImportedSignersMap must not be null");

		Set<Long> userIds;

		// Looks for a user group of that name within the caller's organization; if none exists,
		// the user IDs are fetched by name from the GroupUserIdLookup service.
		Long usergroupId = DaoFactory.getDao(UserGroupDao.class).findGroupIdByName(groupName, ctx.getOrgId(), con);
		if (usergroupId == null)	// no user group with this name: ask the group service
			userIds = ServiceLocator.getInstance().getService(GroupUserIdLookup.class).getUserIdsByGroupName(groupName);
		else
			userIds = new HashSet<>(List.of(DaoFactory.getDao(UserGroupDao.class).findMemberIds(usergroupId, con)));

		// An empty group is an error here, unlike the contact-group path, which returns an empty
		// map.
		if (userIds.isEmpty())
			throw new RestException("No users are assigned to the Group with the name " + groupName, 500);

		List<SecSignID> users = DaoFactory.getDao(PasswordService.class).findByUserIds(userIds, false, con);

		// Only the "SecSignId" column is filled, with the user names of the found IDs; no other
		// columns are set.
		groupImportedSignersMap.put("SecSignId", users.stream().map(SecSignID::getUserName).collect(Collectors.toList()));
		return groupImportedSignersMap;
	}

	private final @NotNull Map<String, List<String>>
	getContactDirEntriesFromGroup(@NotNull Long contactGroupId, @NotNull Map<String, List<String>> groupImportedSignersMap) throws RestException, ServiceException {
		Objects.requireNonNull(contactGroupId, "BulkSignServiceImpl.getContactDirEntriesFromContactGroup() - contactDirGroupId must not be null");
		Objects.requireNonNull(groupImportedSignersMap, "BulkSignServiceImpl.getContactDirEntriesFromContactGroup() - groupImportedSignersMap must not be null");

		// Contacts are looked up for the caller's organization and user within the given contact
		// group.
		List<ContactResultTO> contacts = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getContactDirEntriesForDirectory(ctx.getOrgId(), ctx.getUserId(), contactGroupId);

		// No contacts leaves the map empty without raising an error.
		if (contacts.isEmpty())
			return groupImportedSignersMap;

		List<String> emailAddresses = new ArrayList<>();
		List<String> secSignIDs = new ArrayList<>();
		List<String> firstNames = new ArrayList<>();
		List<String> lastNames = new ArrayList<>();

		// Null values are stored as empty strings so that the SecSignId, Vorname and Nachname
		// lists keep one entry per contact.
		for (ContactResultTO contact : contacts) {
			emailAddresses.add(contact.getEmailAddress());
			if (contact.getSecSignId() != null) secSignIDs.add(contact.getSecSignId()); else secSignIDs.add("");
			if (contact.getLastName() != null) firstNames.add(contact.getLastName()); else firstNames.add("");
			if (contact.getPhoneNumber() != null) lastNames.add(contact.getPhoneNumber()); else lastNames.add("");
		}

		groupImportedSignersMap.put("SecSignId", secSignIDs);
		groupImportedSignersMap.put("E-Mail", emailAddresses);
		groupImportedSignersMap.put("Vorname", firstNames);
		groupImportedSignersMap.put("Nachname", lastNames);

		return groupImportedSignersMap;
	}

	/** {@inheritDoc} */
	@Override
	public @NotNull Map<String, List<String>> getSignerMappingByName(String secsignIdName) throws RestException {
		// A missing or empty ID gives an empty map and a log entry; an ID that cannot be found
		// gives a RestException with status 500.
		Map<String, List<String>> individualImportedSignersMap = new HashMap<>();

		if (StringUtil.isNullOrEmpty(secsignIdName)) {
			Logger.logSevere("No SecSignID has been provided in the HTTP-Request Header.");
			return individualImportedSignersMap; // empty individual
		}

		SecSignID secSignID = ServiceLocator.getInstance().getService(SecSignIdProvider.class).getSecSignIdForUsername(secsignIdName, ctx.getOrgId(), false);
		if (secSignID == null)
			throw new RestException("No users with the specified SecSignID could be found. SecSignID: " + secsignIdName, 500);

		List<String> secSignIDlist = new ArrayList<>();
		// Stores the user name returned by the provider, as a one-row "SecSignId" column.
		secSignIDlist.add(secSignID.getUserName());
		individualImportedSignersMap.put("SecSignId", secSignIDlist);
		return individualImportedSignersMap;
	}

	/** {@inheritDoc} */
	@Override
	public @NotNull Map<String, List<String>> transformSignerMap(Map<String, List<String>> signers) throws RestException {
		// Both columns must be present, and both lists are changed in place below.
		List<String> emails = signers.get("E-Mail");
		List<String> secSignIds = signers.get("SecSignId");

		// For each value paired across the two lists, a value that resolves to a SecSignID in the
		// organization stays an ID and leaves the e-mail list; otherwise it stays an e-mail and
		// leaves the ID list; remove drops only the first occurrence.
		for (String matchingEntry : CollectionUtils.matchingPairs(emails, secSignIds, String::equals)) {
			SecSignID secSignIdObject = ServiceLocator.getInstance().getService(SecSignIdProvider.class).getSecSignIdForUsername(matchingEntry, ctx.getOrgId(), false);
			if (secSignIdObject == null) {
				secSignIds.remove(matchingEntry);
			} else {
				emails.remove(matchingEntry);
			}
		}

		// Example: IDs [a, b] and e-mails [x] give SecSignId [a, b, ""] and E-Mail ["", "", x], so
		// every output row has exactly one of the two filled.
		List<String> secSignsList = new ArrayList<>(); // secSignIDs, padded with empty entries for the e-mails
		secSignsList.addAll(secSignIds);
		secSignsList.addAll(Collections.nCopies(emails.size(), ""));

		List<String> emailsList = new ArrayList<>(); // e-mails, after empty entries for the secSignIDs
		emailsList.addAll(Collections.nCopies(secSignIds.size(), ""));
		emailsList.addAll(emails);

		Map<String, List<String>> transformedSigners = new HashMap<>();
		transformedSigners.put("SecSignId", secSignsList);
		transformedSigners.put("E-Mail", emailsList);

		return transformedSigners;
	}

	// -------------------- (helper methods) -------------------- //

	private final void fillSignerProfiles(Map<String, List<String>> imports, Long orgId) throws SQLException, DatabaseException, RestException {
		// Requires the SecSignId, E-Mail, Vorname and Nachname columns at equal lengths; the last
		// three are filled in place.
		List<String> secSignIds = imports.get("SecSignId");
		PasswordService secSignIdBl = new PasswordService(rc, null);
		IdProfileDao idProfileDao = new IdProfileDao(rc, null);


		List<SecSignID> secSignIdList = secSignIdBl.findByUsernames(secSignIds, orgId,con);

		// Compares the number of IDs found with the number of non-empty requested IDs; on a
		// mismatch the RestException names the requested IDs that were not found.
		if (secSignIdList.size() != secSignIds.stream().filter(s -> !s.isEmpty()).count()) {
			Set<String> foundUsernames = secSignIdList.stream().map(SecSignID::getUserName).collect(Collectors.toSet());
			// Mutable copy, so that empty entries can be removed without touching the input list
			Set<String> existingUsernames = new HashSet<>(secSignIds);
			existingUsernames.removeIf(String::isEmpty);
			Set<String> notFoundUsernames = CollectionUtils.difference(existingUsernames, foundUsernames);

			throw new RestException("There are no Users with the following usernames: " + String.join(", ", notFoundUsernames));
		}

		// Profiles are keyed by SecSignID user name for the per-row lookup below.
		Map<String, IdProfile> lookup = idProfileDao.findProfilesBySecSignIds(secSignIdList,con);


		for (String secSignId : secSignIds) {
			if (StringUtil.isNullOrEmpty(secSignId)) {
				continue;
			}

			// indexOf gives the first row with this ID, so when an ID is repeated only its first
			// row is filled.
			int i = secSignIds.indexOf(secSignId);
			IdProfile profile = lookup.get(secSignId);

			List<String> emailAddresses = imports.get("E-Mail");
			List<String> firstnames = imports.get("Vorname");
			List<String> lastnames = imports.get("Nachname");


			// Only empty fields are filled, so values from the import win over profile values.
			if (StringUtil.isNullOrEmpty(emailAddresses.get(i)) && profile.getEmailAddress() != null) {
				emailAddresses.set(i, profile.getEmailAddress());
			}

			if (StringUtil.isNullOrEmpty(firstnames.get(i)) && profile.getFirstName() != null) {
				firstnames.set(i, profile.getFirstName());
			}

			if (StringUtil.isNullOrEmpty(lastnames.get(i)) && profile.getLastName() != null) {
				lastnames.set(i, profile.getLastName());
			}
		}
	}

	private void addImportedSigners(Map<String, List<String>> imports, ImportSource source, HttpContent file, String set, String name, Boolean isExternal) {
		// The duplicate filter and the External column below change this copy's lists.
		Map<String, List<String>> filteredSigners = CollectionUtils.copyMap(imports);
		Map<String, Object> sessionImportedSigners = getBulkSignParameters();
		// Maps each import source to its session key; DIRECT imports with set "group" use their
		// own key instead.
		Map<ImportSource, String> importSourceToSessionKey = new EnumMap<>(ImportSource.class);
		importSourceToSessionKey.put(ImportSource.CSV, "importedFromCSV");
		importSourceToSessionKey.put(ImportSource.TEXT, "importedFromText");
		importSourceToSessionKey.put(ImportSource.DIRECT, "importedFromSecSignID");
		String filteredSetName = importSourceToSessionKey.get(source);

		if (source == ImportSource.DIRECT && "group".equals(set)) {
			filteredSetName = "importedFromGroup";
		}

		// Runs before the External column is built, so that column matches the rows left after
		// duplicates are removed.
		Set<Integer> removedSecSignIds = findDuplicateSignerIndices(sessionImportedSigners, filteredSigners);


		List<String> signerType = new ArrayList<>();
		// Adds one type per remaining row: USER for a non-empty ID when isExternal is not TRUE
		// (null counts as false), otherwise EXTERNAL_SIGNER.
		for(String entry : filteredSigners.get("SecSignId")){
			if(!Boolean.TRUE.equals(isExternal) && !"".equals(entry))
				signerType.add(SignerType2.typeName(SignerType.USER.getTypeCode()));
			else
				signerType.add(SignerType2.typeName(SignerType.EXTERNAL_SIGNER.getTypeCode()));
		}
		filteredSigners.put("External", signerType);

		Map<String, Object> signerImport = new HashMap<>();
		signerImport.put("signers", filteredSigners);


		// CSV entries record the file's name and size; group entries record the group name.
		if (source == ImportSource.CSV) {
			signerImport.put("csvFilename", file.getFileName());
			signerImport.put("csvFilesize", file.getSize());
		} else if (source == ImportSource.DIRECT && "group".equals(set)) {
			signerImport.put("groupName", name);
		}

		List<Map<String, Object>> importedSigners = new ArrayList<>(MapUtils.getMapList(sessionImportedSigners, filteredSetName));

		// TEXT and DIRECT "user" imports append every column onto the first existing entry; CSV
		// and group imports add one entry per call.
		if (!importedSigners.isEmpty() && (source == ImportSource.TEXT || (source == ImportSource.DIRECT && "user".equals(set)))) {
			Map<String, List<String>> existingSigners = (Map<String, List<String>>) importedSigners.get(0).get("signers");
			filteredSigners.forEach((key, value) ->
					existingSigners.computeIfAbsent(key, k -> new ArrayList<>()).addAll(value)
			);
		} else {
			importedSigners.add(signerImport);
		}

		sessionImportedSigners.put(filteredSetName, importedSigners);

		// Adds the remaining E-Mail rows to the running total, e.g. 5 signers held, a batch of 3
		// with 1 duplicate makes 7.
		if(sessionImportedSigners.containsKey("totalSignerCount")) {
			Object o = MapUtils.getValueByPath(sessionImportedSigners,"totalSignerCount");
			sessionImportedSigners.put("totalSignerCount", ObjectUtils.plus(o, filteredSigners.get("E-Mail").size()));
		} else {
			sessionImportedSigners.put("totalSignerCount", filteredSigners.get("E-Mail").size());
		}
		// The previous duplicate report is dropped on every import and replaced only if this batch
		// had duplicates.
		sessionImportedSigners.remove("filteredSigners");

		if (!removedSecSignIds.isEmpty()) {
			Map<String, List<String>> filteredMap = new HashMap<>();
			List<String> removedEmails = new ArrayList<>();
			List<String> removedSignIds = new ArrayList<>();

			// Indices were taken against the batch before removal and run in descending order, so
			// the report lists the dropped rows last first.
			for (Integer i : removedSecSignIds) {
				removedSignIds.add(imports.get("SecSignId").get(i));
				removedEmails.add(imports.get("E-Mail").get(i));
			}

			filteredMap.put("E-Mail", removedEmails);
			filteredMap.put("SecSignId", removedSignIds);
			sessionImportedSigners.put("filteredSigners", filteredMap);
		}
	}

	/**
	 * Finds batch rows already in the session and removes them from every column of currentBatch
	 * in place, returning their original indices.
	 */
	@SuppressWarnings("unchecked")
	private static Set<Integer> findDuplicateSignerIndices(Map<String, Object> sessionSigners, Map<String, List<String>> currentBatch) {
		Map<String, List<String>> knownSigners = SignerImportUtil.copySignerMap(sessionSigners);
		// Descending order lets rows be removed from the highest index down, so each later removal
		// still hits the intended row.
		Set<Integer> removedIndices = new TreeSet<>(Collections.reverseOrder());

		// With no session signers, nothing is removed and the empty set is returned.
		if(!knownSigners.isEmpty()) {
			List<String> knownSecSignIds = knownSigners.get("SecSignId");
			List<String> knownEmails = knownSigners.get("E-Mail");

			for (int i = 0; i < currentBatch.get("E-Mail").size(); i++) {
				String secSignId = currentBatch.get("SecSignId").get(i);
				String email = currentBatch.get("E-Mail").get(i);

				// A row is a duplicate if its non-empty ID is known, or if one known row has the
				// same e-mail and the same ID, empty IDs included; e.g. a known row ("", "x@")
				// matches a batch row ("", "x@").
				if (!secSignId.isEmpty() && knownSecSignIds.contains(secSignId)) {
					removedIndices.add(i);
				} else if (knownEmails.contains(email) && IntStream.range(0, knownEmails.size())
						.anyMatch(j -> knownEmails.get(j).equals(email)
								&& knownSecSignIds.get(j).equals(secSignId))) {
					removedIndices.add(i);
				}
			}

			for (Integer i : removedIndices) {
				// intValue selects List.remove(int), which removes by position; passing the
				// Integer would remove by value instead.
				currentBatch.values().forEach(list -> list.remove(i.intValue()));
			}
		}
		return removedIndices;
	}

	/**
	 * For each document, the copies and their doc-signer rows are written first, then the original
	 * is marked unsigned, then its annotations are bound to the copies.
	 */
	private final void signDocuments(List<WorkflDocument> documents, List<WflPfStepSigner> signers) throws DatabaseException, ServiceException, SQLException, RestException, CloneNotSupportedException {
		for (WorkflDocument document : documents) {

			this.copyDocumentForSigners(signers, document);

			document.setSigned(Boolean.FALSE);
			DaoFactory.getDao(WorkflDocumentMapper.class).update(document, con);

			this.assignAnnotationSigners(documents, signers, document);
		}
	}

	private final void copyDocumentForSigners(List<WflPfStepSigner> signers, WorkflDocument document) throws DatabaseException, ServiceException, SQLException, RestException, CloneNotSupportedException {
		// One copy per signer, each linked through a doc-signer row to the signer's portfolio
		// step.
		for (WflPfStepSigner eachSigner : signers) {
			WorkflDocument copiedDocument = SignerImportUtil.copyDocument(document);
			DaoFactory.getDao(WorkflDocumentMapper.class).insert(copiedDocument, con);

			WorkflPfStep wfStep = this.wfService.findPortfolioStep(eachSigner.getWorkflPfStepId());
			WflPfBSSgnDocSgn newDocSigner = SignerImportUtil.createDocSigner(wfStep, copiedDocument);
			DaoFactory.getDao(SigDocSignDao.class).insert(newDocSigner, con);
		}
	}

	private final void assignAnnotationSigners(List<WorkflDocument> documents, List<WflPfStepSigner> signers, WorkflDocument document) throws SQLException, ServiceException, MaxLengthException, DatabaseException {
		// Each annotation of the original document is bound to one copy of it.
		List<WflPfDocSigAnnot> annotations = DaoFactory.getDao(PortfolioSigAnnotDao.class).listAnnotsByDocument(document.getId(),con);
		for (WflPfDocSigAnnot eachAnnotation : annotations) {

			// Takes the first signer whose step matches the annotation's step; an annotation whose
			// step has no signer makes get(0) throw IndexOutOfBoundsException.
			WflPfStepSigner selSigner = signers.stream()
					.filter(s -> s.getWorkflPfStepId().equals(eachAnnotation.getWorkflPfStepId()))
					.collect(Collectors.toList()).get(0);


			// The document's position picks the matching doc-signer row: with 2 documents, an
			// annotation on the second takes the second row for its step.
			int indexOfDocument = documents.indexOf(document);

			// Reloaded for each annotation so rows inserted in this pass are included; the index
			// match depends on findAll returning rows in insertion order.
			List<WflPfBSSgnDocSgn> stepDocSigners = DaoFactory.getDao(SigDocSignDao.class).findAll(con);
			List<WflPfBSSgnDocSgn> selectedDocSigner = stepDocSigners.stream()
					.filter(s -> s.getWflPfStepSignerId().equals(selSigner.getWorkflPfStepId()))
					.collect(Collectors.toList());

			eachAnnotation.setWorkflDocumentId(selectedDocSigner.get(indexOfDocument).getWorkflDocumentId());

			DaoFactory.getDao(PortfolioSigAnnotDao.class).update(eachAnnotation,this.con);
		}
	}

	/**
	 * Writes one bulk-process step-signer row per portfolio step signer.
	 */
	private final void saveStepSigners(List<WflPfStepSigner> stepSigner, BulkSignProcess bulkSignProcessId) throws DatabaseException, ServiceException, SQLException {
		BulkSignProcessStepSignerDao bulkSignProcessStepSignerDao = DaoFactory.getDao(BulkSignProcessStepSignerDao.class);

		for (WflPfStepSigner each : stepSigner) {
			BulkSignatureProcessStepSigner bssProcessStepSigner = SignerImportUtil.toBulkStepSigner(bulkSignProcessId, each);
			bulkSignProcessStepSignerDao.insert(bssProcessStepSigner, this.con);
		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean checkBulkSignAllowed(@NotNull Long workflowPortfolioId, @Nullable String signerName, @NotNull String signerMail, boolean isExternal) throws RestException {
		// Internal signers are matched by signer name, which is why the name is required unless
		// isExternal is set.
		Objects.requireNonNull(workflowPortfolioId, "BulkSignServiceImpl.isSignerPresentInBulkSignatureWorkflow() - workflowPortfolioId cannot be null");
		Objects.requireNonNull(signerMail, "BulkSignServiceImpl.isSignerPresentInBulkSignatureWorkflow() - signerEmail cannot be null");

		if(!isExternal && signerName == null) {
			throw new RestException("Error during check if signer is part of bulk signature workflow: SignerName cannot be null for an internal signer");
		}

		List<WorkflPfStep> steps;
		List<WflPfStepSigner> signers;

		try {
			steps = wfService.getPortfolioSteps(workflowPortfolioId);
			for (WorkflPfStep step : steps) {
				signers = wfService.getSignersForStep(step, workflowPortfolioId);
				for (WflPfStepSigner signer : signers) {
					// External match: the step signer is flagged external (null counts as not) and
					// has the same e-mail; internal match: same signer name. Returns true on the
					// first match in any step, otherwise false.
					boolean isExternalSigner = (isExternal && Boolean.TRUE.equals(signer.getExternal()) && (signerMail.equals(signer.getEmailAddress()))) || (!isExternal && (signerName.equals(signer.getSignerName())));
					if (isExternalSigner) return true;
				}
			}

		} catch (ServiceException | SQLException err) {
			// ServiceException and SQLException are wrapped so callers see only RestException.
			throw new RestException("Error during fetch of step signer information.", err);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void abortBulkSign() {
		// getBulkSignParameters creates an empty map if none exists, so the cache is cleared only
		// when signers were imported.
		Map<String, Object> importedSigners = this.getBulkSignParameters();
		if (!MapUtils.isEmpty(importedSigners))
			CacheManager.getInstance().clearSessionCacheFor(ctx, BulkSignService.class, String.class, SessionSignerMap.class);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> getBulkSignParameters() {
		// Created on first access and stored under this key, so later calls in the same session
		// get the map held under that key.
		return this.getSignerSessionCache().getOrCompute("SignerMapOfSession", SessionSignerMap::new);
	}

	public void setSignerSession(Map<String, Object> parameters) {
		// Stores a new map with the given entries; nested lists and maps are shared with the
		// caller, not copied.
		this.getSignerSessionCache().put("SignerMapOfSession", SessionSignerMap.copyOf(parameters));
	}

	private final @NotNull Cache<String, SessionSignerMap> getSignerSessionCache() {
		// One cache per session context, keyed by String with SessionSignerMap values.
		return CacheManager.getInstance().getOrCreateSessionCacheFor(BulkSignService.class, ctx, String.class, SessionSignerMap.class);
	}

	/**
	 * A concrete HashMap type that serves as the cache's value class.
	 */
	static class SessionSignerMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 20250411001L;
		static SessionSignerMap copyOf(Map<String, Object> m) { return new SessionSignerMap(m); }
		SessionSignerMap() {}
		/**
		 * putAll copies only the top-level entries.
		 */
		SessionSignerMap(Map<String, Object> m) { super(); this.putAll(m); }
	}
}
