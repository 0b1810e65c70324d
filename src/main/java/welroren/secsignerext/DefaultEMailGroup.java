package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;

/**
 * Configures the default email groups and their default email pattern.
 *
 */
public abstract class DefaultEMailGroup {

	// List of all supported default groups. Each group is responsible for its email pattern and the templates in the bundle.
	private static final List<DefaultEMailGroup> DEFAULT_GROUPS = Arrays.asList(new OtpEMailGroup(), new IdentityEMailGroup());

	// Email pattern filenames of all default groups by email pattern type ID. Initialized lazily.
	private static Map<Integer, String> patternFilenames = null;

	/**
	 * The set of email pattern type IDs for SMS which should be sent.
	 */
	public static final Set<Integer> SMS_PATTERN_TYPE_IDS = Collections.unmodifiableSet(CollectionUtils.asSet(new Integer[]{56, 57, 58}));

	/**
	 * Types in this set are exempt from the warning in checkGroupPatternTypes that is logged when
	 * EMailPatternHelper has no pattern for a type.
	 */
	public static final Set<Integer> SPECIAL_PATTERN_TYPE_IDS = Collections.unmodifiableSet(CollectionUtils.asSet(new Integer[]{71, 72}));

	/**
	 * Returns null for a type that neither the identity nor the OTP filename map knows.
	 * loadPatternsFromFile turns that null into a ServiceException.
	 */
	private static String getPatternFilename(Integer emailPatternType) {

		// Lazy initialize with the filenames which are used to compose the email body
		if (patternFilenames == null) {
			// The merged map is built once and then reused, so filename maps must be complete when
			// their classes are loaded.
			patternFilenames = MapUtils.merge(IdentityEMailGroup.getPatternFilenames(), OtpEMailGroup.getPatternFilenames());
		}

		return patternFilenames.get(emailPatternType);
	}

	/**
	 * Returns if an additionally SMS message should be sent.
	 *
	 * @param emailPatternTypeId email pattern type id to check
	 * @return returns true if an additionally SMS message should be sent.
	 */
	public static boolean isSmsPatternType(Integer emailPatternTypeId) {
		return SMS_PATTERN_TYPE_IDS.contains(emailPatternTypeId);
	}

	/**
	 * Returns if an email pattern type is one of the special pattern types.
	 *
	 * @param emailPatternTypeId email pattern type id to check
	 * @return returns true if the email pattern type is a special pattern type.
	 */
	public static boolean isSpecialPatternType(Integer emailPatternTypeId) {
		return SPECIAL_PATTERN_TYPE_IDS.contains(emailPatternTypeId);
	}

	/**
	 * Build the email template for an email pattern.
	 *
	 * @param emailPattern email pattern to build the template for.
	 * @return the configured signer object.
	 * @throws ServiceException is thrown when loading fails
	 */
	public static SignerTO buildTemplate(EMailPattern emailPattern) throws ServiceException {
		// Throws a ServiceException when no default group lists the type, so no template is built
		// for an unknown type.
		DefaultEMailGroup group = getGroupForPatternType(emailPattern.getEMailPttrnTypeId());
		// The template is created before the copy so that the group's own SignerTO instance
		// receives the pattern values.
		SignerTO template = group.createTemplate();
		template = BaseTransferObject.copyFromBusinessObject(emailPattern, template);
		// The pattern's body is named emailBody and has no property of the same name on the
		// template, so the copy leaves it out; the mail builders read it as the signature.
		template.setSignature(emailPattern.getEmailBody());
		// The pattern has no sort order of its own; the groups choose the role by the pattern type.
		template.setSortOrder(emailPattern.getEMailPttrnTypeId());
		// configureTemplate runs after the copy because it can depend on copied values; the
		// identity group reads the sort order to choose the role.
		template = group.configureTemplate(template);
		// The pattern ID is written into the user ID field last, so neither the copy nor the group
		// configuration overwrites it.
		template.setUserId(emailPattern.getId());

		return template;
	}

	/**
	 * Build the transfer object of an email pattern as the email pattern REST handler lists it.
	 *
	 * @param emailPattern email pattern to build the transfer object for.
	 * @return the pattern's subject, type, ID, organization, language and body.
	 * @throws ServiceException is thrown if no default group supports the pattern type.
	 */
	public static EMailPatternMap buildPatternMap(EMailPattern emailPattern) throws ServiceException {
		// Built from the template so the pattern type is checked against the default groups in
		// the same way.
		SignerTO template = buildTemplate(emailPattern);

		EMailPatternMap patternMap = new EMailPatternMap();
		patternMap.setSubject(template.getSubject());
		patternMap.setType(template.getSortOrder());
		patternMap.setTemplateId(template.getUserId());
		patternMap.setMessage(template.getSignature());
		patternMap.setOrgId(emailPattern.getOrgId());
		patternMap.setLanguageId(emailPattern.getLanguageId());

		return patternMap;
	}

	/**
	 * Checks whether the OTP email group has an email template for a specific pattern type.
	 *
	 * @param emailPatternTypeId email pattern type id to check
	 * @return Returns true if there is an email template for a specific email pattern type available.
	 */
	public static boolean hasPatternFilename(Integer emailPatternTypeId) {
		// Only the OTP group's filenames are checked here. A type that exists only in the identity
		// map returns false.
		return OtpEMailGroup.getPatternFilenames().containsKey(emailPatternTypeId);
	}

	/**
	 * Get the email group for an email pattern type.
	 *
	 * @param emailPatternType pattern type to check
	 * @return returns the email group.
	 * @throws ServiceException is thrown if the default group does not contain the email pattern type.
	 */
	public static @NotNull DefaultEMailGroup getGroupForPatternType(Integer emailPatternType) throws ServiceException {

		// The first group in DEFAULT_GROUPS order wins. The OTP group is asked before the identity
		// group, so a type listed in both maps belongs to OTP.
		for (DefaultEMailGroup group : DEFAULT_GROUPS) {
			if (group.supportsPatternType(emailPatternType)) {
				return group;
			}
		}

		throw new ServiceException("Did not find the default email group for email pattern with type '" + emailPatternType + "'.");
	}

	/**
	 * Creates the email group BOs of all default email groups for an organization.
	 *
	 * @param orgId organization ID to create the groups for.
	 * @return return a list with all default email groups
	 */
	public static @NotNull List<EMailGroup> getDefaultEMailGroups(@NotNull Long orgId) {
		Objects.requireNonNull(orgId, "Cannot get email group BOs for all default email groups. OrgId is null.");

		// Builds one unsaved BO per default group, in DEFAULT_GROUPS order; nothing is written to
		// the database.
		return DEFAULT_GROUPS.stream().map(g -> g.createGroupBo(orgId)).collect(Collectors.toList());
	}

	/**
	 * Get all current email pattern for all email groups in an organization from the Api jar.
	 *
	 * @param orgId organization id to get the email pattern in.
	 * @return returns a list with the email pattern.
	 * @throws ServiceException is thrown when the loading fails.
	 * @throws IOException      is thrown when the loading fails.
	 */
	public static @NotNull List<EMailPattern> getOrgEMailPatterns(@NotNull Long orgId) throws ServiceException, IOException {
		Objects.requireNonNull(orgId, "Cannot get email pattern in org. OrgId is null.");

		List<EMailPattern> result = new ArrayList<>();

		if (patternFilenames == null) {
			// This is the same lazy merge as in getPatternFilename, so the keys below cover both
			// groups.
			patternFilenames = MapUtils.merge(IdentityEMailGroup.getPatternFilenames(), OtpEMailGroup.getPatternFilenames());
		}

		for (Integer type : patternFilenames.keySet()) {
			// Without a language, the English and German files are read for each type. One type
			// with no resource throws and aborts the whole list.
			result.addAll(loadPatternsFromFile(type, null, null, null, orgId));
		}

		return result;
	}

	/**
	 * Gets the ID of the default email group responsible for an email pattern type in an organization.
	 *
	 * @param emailPatternType pattern type to get the group id for.
	 * @param orgId            organization to get the group from.
	 * @return returns the default email group id.
	 * @throws ServiceException is thrown if the loading fails.
	 */
	public static @NotNull Long getDefaultEMailGroupId(@NotNull Integer emailPatternType, @NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "Cannot get default email group id. OrgId is null.");
		Objects.requireNonNull(emailPatternType, "Cannot get default email group id. EmailPatternTypeId is null.");

		// The int group type is widened to long because the service lookup takes a Long.
		Long emailGroupType = (long) getGroupForPatternType(emailPatternType).getGroupType();

		try {
			return getEMailGroupService().getDefaultEMailGroupId(emailGroupType, orgId);
		} catch (RestException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Load the list of patterns from the Api jar for a specific type. This method selects the correct default group and returns the default pattern.
	 *
	 * @param emailPatternType email pattern type to get the patterns for.
	 * @param languageId       a language ID. If only one should be returned.
	 * @param emailGroupId     email group ID which is responsible for. Needed in Save-Tasks to add it to the database.
	 * @param orgId            organization ID to get the pattern from.
	 * @param con              database connection to load the import data for the email pattern.
	 * @return return a list with all default email pattern which are read from the resources.
	 */
	public static List<EMailPattern> loadEMailPatterns(Integer emailPatternType, int languageId, Long emailGroupId, @NotNull Long orgId, Connection con) {

		String langCode = LanguageDao.codeOf(languageId);

		for (DefaultEMailGroup group : DEFAULT_GROUPS) {
			if (group.supportsPatternType(emailPatternType)) {
				try {
					return group.loadPatterns(emailPatternType, langCode, emailGroupId, orgId, con);
				} catch (ServiceException | SQLException ex) {
					Logger.logStackTrace(ex);
				}
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Get the email group service client.
	 *
	 * @return email group service client.
	 * @throws RestException is thrown when getting the service fails
	 */
	private static EMailGroupService getEMailGroupService() throws RestException {
		return ServiceLocator.getInstance().getService(EMailGroupService.class);
	}

	protected DefaultEMailGroup() {
	}

	/**
	 * Check the existence of all default email patterns in the database for all organizations.
	 *
	 * @param con Database connection to check for the email pattern types in the database
	 */
	public static void checkEMailPatterns(Connection con) {
		Long[] orgIds;
		try {
			// If the org IDs cannot be read, the check is skipped and only logged.
			orgIds = DaoFactory.getDao(OrgDao.class).getAllOrgIds(con);
		} catch (SQLException ex) {
			Logger.logStackTraceWithMessage(ex, "Could not get org form database to check email pattern");
			return;
		}
		if (ArrayUtils.isNullOrEmpty(orgIds)) {
			Logger.logInfo("No Org exists yet so email pattern are not yet available in the database.");
			return;
		}

		// Every exception is caught and logged, so this startup check never propagates a failure
		// to the caller.
		try {
			Logger.logSevere("Will check whether all email pattern are available in the database for all organziations.");
			checkEMailPatternsForOrgs(orgIds, con);
			Logger.logInfo("All default email pattern have been set in the database.");

		} catch (Exception ex) {
			Logger.logWarning("Error during email pattern check");
			Logger.logStackTrace(ex);
		}
	}

	/**
	 * Checks the default email groups of the API jar for an organization.
	 *
	 * @param orgId orgId to check the email groups for
	 * @param con   database connection.
	 */
	public static void checkEMailPatternsForOrg(Long orgId, Connection con) {

		try {
			Logger.logSevere("Will check whether all email pattern are available in the database for org ID '" + orgId + "'.");
			checkEMailPatternsForOrgs(new Long[]{orgId}, con);
			Logger.logInfo("All default email pattern have been set in the database.");

		} catch (Exception ex) {
			Logger.logWarning("Error during email pattern check");
			Logger.logStackTrace(ex);
		}
	}

	/**
	 * Check the existence of all default email pattern in the database of the given organizations.
	 *
	 * @param orgIds OrgIds to check the email pattern.
	 * @param con    Database connection to check for the email pattern types in the database
	 */
	private static void checkEMailPatternsForOrgs(Long[] orgIds, Connection con) {

		// Guards the single-org entry as well, where the array holds one possibly null ID.
		if (ArrayUtils.isNullOrEmpty(orgIds)) {
			Logger.logInfo("No Org exists yet so email pattern are not yet available in the database.");
			return;
		}

		// Fresh instances are used rather than the shared DEFAULT_GROUPS ones, because
		// checkDefaultGroup stores the org's group in their emailGroup field. These two instances
		// are reused for every org, and each org overwrites that field.
		IdentityEMailGroup defaultIdentityEMailGroup = new IdentityEMailGroup();
		OtpEMailGroup defaultOtpEMailGroup = new OtpEMailGroup();

		RequestContext requestContext = RequestContext.current();

		for (Long orgId : orgIds) {
			// The set is new for each org and shared by both groups. This lets a type assigned to
			// both the identity and OTP groups of one org be detected.
			HashSet<Integer> emailPatternTypesSet = new HashSet<>();

			// The identity group is checked if any identity feature is enabled. The OTP group
			// depends only on its own flag.
			if (requestContext.getSettings().isIdentityServerEnabled() ||
					requestContext.getSettings().isIdentityPortalEnabled() ||
					requestContext.getSettings().isIdentityCloudEnabled() ||
					requestContext.getSettings().isIdentityApiEnabled() ||
					requestContext.getSettings().isIdentityWebEnabled()) {
				checkGroupPatternTypes(defaultIdentityEMailGroup, emailPatternTypesSet, orgId, con);
			}

			if (requestContext.getSettings().isOtpEMailGroupEnabled()) {
				checkGroupPatternTypes(defaultOtpEMailGroup, emailPatternTypesSet, orgId, con);
			}
		}
	}

	/**
	 * Checks the for a default email group the type list for each email group in an organization, whether there is at least one email pattern each assigned to it.
	 *
	 * @param defaultEMailGroup   email group to check the email pattern for
	 * @param checkedEMailPtrnSet set to check whether the email pattern for the email group already has been checked.
	 * @param orgId               OrgId to check the email pattern.
	 * @param con                 Database connection to check for the email pattern types in the database
	 */
	private static void checkGroupPatternTypes(DefaultEMailGroup defaultEMailGroup, Set<Integer> checkedEMailPtrnSet, @NotNull Long orgId, Connection con) {

		try {
			// Must run first: it sets emailGroup, which getEMailGroupId reads when unassigned
			// patterns are attached below and which throws while emailGroup is null.
			defaultEMailGroup.checkDefaultGroup(orgId, con);

			Set<Integer> eMailPatternTypeIds = defaultEMailGroup.getPatternTypeIds();

			List<EMailPttrnType> eMailPttrnTypeList = defaultEMailGroup.loadPatternTypes(con);
			// Only counts are compared, not IDs. For example, the identity group defines 28 IDs;
			// if the database returns 27 type rows, this group is skipped for the org. An empty ID
			// set gives 0 == 0 and nothing is done.
			if (eMailPttrnTypeList.size() != CollectionUtils.size(eMailPatternTypeIds)) {
				Logger.logWarning("Email pattern type set defined in code     : " + eMailPatternTypeIds);
				Logger.logWarning("Email pattern type set defined in database : " + (eMailPttrnTypeList.isEmpty() ? "null" : eMailPttrnTypeList.stream().map(EMailPttrnType::getEMailPttrnTypeId).collect(Collectors.toSet())));
				throw new ServiceException("The email pattern type list contains different elements than the set of email pattern type ids: " + CollectionUtils.size((Collection<EMailPttrnType>) eMailPttrnTypeList) + " != " + CollectionUtils.size(eMailPatternTypeIds));
			}

			if (!eMailPttrnTypeList.isEmpty()) {
				for (EMailPttrnType eMailPttrnType : eMailPttrnTypeList) {
					// A type seen earlier for this org, from either group, stops the check for
					// this group.
					if (checkedEMailPtrnSet.contains(eMailPttrnType.getEMailPttrnTypeId())) {
						throw new ServiceException("The email pattern type " + eMailPttrnType.getEMailPttrnTypeId() + " was checked already. This means the email pattern is assigned to different groups. But an email pattern can belong only to one email group.");
					}
					checkedEMailPtrnSet.add(eMailPttrnType.getEMailPttrnTypeId());

					// Only a warning. Missing helper entries do not stop the check.
					if (EMailPatternHelper.getPattern(eMailPttrnType.getEMailPttrnTypeId()).isEmpty() && !SPECIAL_PATTERN_TYPE_IDS.contains(eMailPttrnType.getEMailPttrnTypeId())) {
						Logger.logWarning("The email pattern type '" + eMailPttrnType.getEMailPttrnTypeId() + "' seems to be missing in list EmailPatternHelper.getPatternForEmailPatternTypeId to get the pattern for each email template.");
					}

					// Assign all email pattern which have no group to this default group.
					List<EMailPattern> allPatterns = getEMailGroupService().getPatternsByTypeId(eMailPttrnType.getEMailPttrnTypeId(), orgId);
					// Patterns of this type with no group are attached to this org's default group
					// of this kind. Patterns that already have a group are left alone.
					for (EMailPattern emailPattern : allPatterns) {
						if (emailPattern.getEMailGroupId() == null) {
							getEMailGroupService().assignPatternToGroup(emailPattern.getId(), defaultEMailGroup.getEMailGroupId());
						}
					}

				}

				RequestContext requestContext = RequestContext.current();

				// Load the email groups once for all pattern types
				List<EMailGroup> emailGroupList = defaultEMailGroup.loadEMailGroups(orgId, con);

				for (EMailPttrnType eMailPttrnType : eMailPttrnTypeList) {

					for (EMailGroup emailGroup : emailGroupList) {

						// With no language, the English and German files are both read. The type's
						// description3 becomes the pattern description, and no group ID is set on the
						// patterns.
						// new patterns for each group: inserted patterns carry their generated ids, which the next group's save would reuse
						List<EMailPattern> emailPatternList = loadPatternsFromFile(eMailPttrnType.getEMailPttrnTypeId(), null, eMailPttrnType.getDescription(), null, orgId);

						List<EMailPattern> emailPatternFromDatabaseList = getEMailGroupService().getPatternsByTypeAndGroup(eMailPttrnType.getEMailPttrnTypeId(), emailGroup.getId(), orgId);

						// With no stored pattern, all default languages are created. Otherwise
						// only the already stored language IDs are passed on, so existing patterns
						// are not recreated.
						if (emailPatternFromDatabaseList.isEmpty()) {
							// No email pattern is assigned for the group at all.

							Logger.logInfo("Org '" + requestContext.getOrgName(orgId, con) + "' with ID '" + orgId + "' is missing the email pattern '" + eMailPttrnType.getShortName() + "' for email group '" + emailGroup.getShortName() + "' with ID '" + emailGroup.getId() + "'.");

							getEMailGroupService().createEMailPatterns(emailGroup.getId(), emailPatternList);
						} else {

							saveEMailPatterns(emailPatternFromDatabaseList, emailGroup.getId(), emailPatternList);
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.logStackTraceWithMessage(ex, "Cannot check email pattern for default email group '" + defaultEMailGroup.getInternalName() + "'");
		}
	}

	/**
	 * Ensures an email pattern in the database for an organization.
	 *
	 * @param emailGroupId     group ID to create the email pattern for.
	 * @param emailPatternType email pattern type to get the email pattern.
	 * @param groupDescription email group description
	 * @param orgId            organization ID to get the pattern from.
	 * @param con              database connection to load the import data for the email pattern.
	 * @throws IOException      is thrown when loading from the server jar fails.
	 * @throws ServiceException is thrown when loading from the server jar fails.
	 * @throws SQLException     is thrown when the database access fails.
	 * @throws RestException    is thrown when loading via rest fails.
	 */
	public static void ensureEMailPattern(@NotNull Long emailGroupId, Integer emailPatternType, String groupDescription, @NotNull Long orgId, Connection con) throws IOException, ServiceException, SQLException, RestException {

		// Reads both the English and German default files, just as the org-wide check does.
		List<EMailPattern> emailPatternList = loadPatternsFromFile(emailPatternType, null, groupDescription, null, orgId);

		List<EMailPattern> emailPatternFromDatabaseList = getEMailGroupService().getPatternsByTypeAndGroup(emailPatternType, emailGroupId, orgId);

		// An empty result creates every default language. Otherwise saveEMailPatterns passes the
		// stored language IDs to the service.
		if (emailPatternFromDatabaseList.isEmpty()) {
			// No email pattern is assigned to the group yet.

			Logger.logInfo("Org '" + OrgDao.getShortNameByOrgId(orgId, con) + "' with ID '" + orgId + "' is missing the email pattern for email group with ID '" + emailGroupId + "'.");

			getEMailGroupService().createEMailPatterns(emailGroupId, emailPatternList);
		} else {
			saveEMailPatterns(emailPatternFromDatabaseList, emailGroupId, emailPatternList);
		}
	}

	/**
	 * @return Un-/limited list of EMailGroups with the default group type.
	 */
	private final List<EMailGroup> loadEMailGroups(Long orgId, Connection con) throws SQLException, RestException {

		// Returns every group of this type in the org, not just the default group.
		return getEMailGroupService().getEMailGroupsByType(orgId, getGroupType());
	}

	/**
	 * Get all current email pattern for all email groups in an organization from the Api jar.
	 *
	 * @param emailPatternType pattern type to load the pattern for.
	 * @param languageCode     a language code for which group to access the file names and resources.
	 * @param groupDescription email group description
	 * @param emailGroupId     email group ID which is responsible for. Needed in Save-Tasks to add it to the database.
	 * @param orgId            organization id to get the email pattern in.
	 * @throws IOException      is thrown when loading from the server jar fails.
	 * @throws ServiceException is thrown when loading from the server jar fails.
	 * @return returns a list with the email pattern.
	 */
	private static List<EMailPattern> loadPatternsFromFile(Integer emailPatternType, String languageCode, String groupDescription, Long emailGroupId, @NotNull Long orgId) throws IOException, ServiceException {

		// The template must exist and must be loaded
		String patternFilename = getPatternFilename(emailPatternType);

		// A type with no filename in either group's map cannot be loaded.
		if (patternFilename == null) {
			throw new ServiceException("Cannot load email pattern type. Email pattern filename is null for email pattern type " + emailPatternType + ".");
		}

		Logger.logInfo("Load default email pattern for ID '" + emailPatternType + "' and language code '" + languageCode + "' for org with ID '" + orgId + "'.");

		List<PatternResource> resources = null;

		// If no specific language was requested we load English and German
		if (StringUtil.isNullOrEmpty(languageCode)) {
			// Files are named "/emailpattern/<filename>_<code>". For example, type 16 with no
			// language reads "16_password_forgotten_en" and "16_password_forgotten_de". A missing
			// file is skipped silently.
			resources = loadResources(patternFilename + "_en", patternFilename + "_de");
		} else {
			resources = loadResources(patternFilename + "_" + languageCode);
		}

		// Throws only when none of the requested language files exist.
		if (CollectionUtils.isNullOrEmpty(resources)) {
			throw new ServiceException("Cannot load email pattern. No email body template was found with name '" + patternFilename + "' in the server jar.");
		}

		// If no specific language was requested, English is the default language
		if (StringUtil.isNullOrEmpty(languageCode)) {
			// This is the fallback language. A "=language" header in a file overrides it for that
			// file only.
			languageCode = "en";
		}

		List<EMailPattern> patterns = new ArrayList<>();

		for (PatternResource rc : CollectionUtils.emptyIfNull(resources)) {
			String tline;

			// Resource bytes are decoded as UTF-8, and the body is encoded back as UTF-8 below.
			BufferedReader resourceReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rc.getContent()), StandardCharsets.UTF_8));

			// At first the language is the defined at the beginning of this method. However, it can be a different language. So define it separately.
			String currentEmailPatternLanguage = languageCode;

			// All the information to create a pattern
			String subject = null;
			// Files without a "=format" header, or with a value other than 2, are treated as old
			// format.
			boolean newFormat = false;
			StringBuilder emailBody = new StringBuilder();
			boolean doAppend = false;

			while ((tline = resourceReader.readLine()) != null) {

				// Header lines are parsed only before "=body". Unknown lines before it are
				// ignored, and everything after it, including lines that look like headers, is
				// body text.
				if (!doAppend) {
					// determine the pattern language, subject and body start
					if (tline.startsWith("=language")) {
						String[] lp = StringUtil.splitString(tline, '=');
						currentEmailPatternLanguage = lp[1];
					} else if (tline.startsWith("=format")) {
						String[] lp = StringUtil.splitString(tline, '=');
						newFormat = ObjectUtils.isEqual(ObjectUtils.toInteger((Object) lp[1]), 2);
					} else if (tline.startsWith("=subject")) {
						String[] lp = StringUtil.splitString(tline, '=');
						subject = lp[1];
					} else if (tline.startsWith("=body")) {
						doAppend = true;
					}
				} else {
					// append the text line to the body
					String trimmedLine = tline.trim();
					if (!trimmedLine.isEmpty()) {
						emailBody.append(trimmedLine);
					}
					// A blank body line still adds a newline, so paragraph breaks survive until
					// they are collapsed below.
					emailBody.append('\n');
				}
			}
			resourceReader.close();

			EMailPattern emailPattern = new EMailPattern();
			emailPattern.setOrgId(orgId);
			emailPattern.setEMailPttrnTypeId(emailPatternType);
			emailPattern.setEMailGroupId(emailGroupId);
			emailPattern.setDescription(groupDescription);
			// Patterns built from resources are stored with the modified flag cleared.
			emailPattern.setModified(false);
			emailPattern.setOldFormat(!newFormat);
			// The language comes from the file's own header when one is present, not from the
			// requested file name.
			emailPattern.setLanguageId(Long.valueOf(LanguageDao.indexOfCode(currentEmailPatternLanguage)));
			emailPattern.setSubject(subject);
			// Leading and trailing whitespace of the whole body is trimmed before newlines are
			// collapsed with a limit of 2.
			emailPattern.setEmailBody(StringUtil.collapseNewlines(emailBody.toString().trim(), 2).getBytes(StandardCharsets.UTF_8));

			patterns.add(emailPattern);
		}

		return patterns;
	}

	/**
	 * Utility method to read a list of named resources.
	 *
	 * @param names list of names to load
	 * @return return a list with all loaded resources.
	 */
	private static List<PatternResource> loadResources(String... names) {
		List<PatternResource> result = new ArrayList<>();

		for (String name : names) {
			// A null result means the resource is missing. It is skipped, and the order of the
			// names that were found is kept.
			byte[] templateBytes;
			try {
				templateBytes = FileUtil.readResource("/emailpattern/" + name, null);
			} catch (IOException e) {
				templateBytes = null;
			}

			if (templateBytes != null) {
				result.add(new PatternResource(templateBytes, name));
			}
		}

		return result;
	}

	/**
	 * Load the list of email pattern which are needed by the email group.
	 *
	 * @param emailPatternType email pattern type to load the pattern for.
	 * @param languageId       a language code for which group to access the file names and resources.
	 * @param emailGroupId     email group ID which is responsible for. Needed in Save-Tasks to add it to the database.
	 * @param con              database connection to load the import data for the email pattern.
	 * @param orgId            organization id to get the pattern for.
	 * @return return a list with all default email pattern which are read from the resources.
	 */
	private final List<EMailPattern> loadPatterns(Integer emailPatternType, String languageId, Long emailGroupId, @NotNull Long orgId, Connection con) throws ServiceException, SQLException {

		// Load the pattern type to get the description since it is needed in the pattern.
		try {
			// A type with no database row leaves the description null; loading still goes ahead.
			EMailPttrnType eMailPttrnType = loadPatternType(emailPatternType, con);

			String groupDescription = null;
			if (eMailPttrnType != null) {
				groupDescription = eMailPttrnType.getDescription();
			}

			return loadPatternsFromFile(emailPatternType, languageId, groupDescription, emailGroupId, orgId);

		} catch (IOException ioex) {
			// The IOException is wrapped so callers only handle ServiceException and SQLException.
			throw new ServiceException("Could not load email pattern for type id '" + emailPatternType + "' and language '" + languageId + "': " + ioex.getMessage(), ioex);
		}
	}

	/**
	 * Passes the default email pattern together with the language IDs already persisted for the group to the service, which creates the missing ones.
	 *
	 * @param emailPatternFromDatabaseList email pattern in the database which need to be checked.
	 * @param emailGroupId                 Email group Id to persist the email pattern.
	 * @param emailPatternList             list with all default email pattern.
	 */
	private static void saveEMailPatterns(@NotNull List<EMailPattern> emailPatternFromDatabaseList, @NotNull Long emailGroupId, @NotNull List<EMailPattern> emailPatternList) throws ServiceException, RestException {

		// Only the language IDs of the stored patterns are passed. For example, stored English
		// plus defaults in English and German sends {en's ID}, and the service decides what to
		// create from that.
		Set<Long> languageIds = emailPatternFromDatabaseList.stream().map(EMailPattern::getLanguageId).collect(Collectors.toSet());

		getEMailGroupService().createEMailPatternsIfMissing(emailGroupId, emailPatternList, languageIds);
	}

	/**
	 * Get the display name of the group.
	 *
	 * @return Title of the group to display in different views.
	 */
	protected abstract String getDisplayName();

	/**
	 * Get the unique internal name to override for each group. This name should be a unique name over all groups of the same type.
	 *
	 * @return a key for internal lookups.
	 */
	protected abstract String getInternalName();

	/**
	 * Override to return the group type of the default group.
	 *
	 * @return the group type
	 * @see welroren.bo.EMailGroup
	 */
	public abstract int getGroupType();

	/**
	 * Override to fill in group-specific values.
	 *
	 * @param template The SignerTO that is initialized with default values.
	 * @return the template that was passed in.
	 */
	protected abstract SignerTO configureTemplate(SignerTO template);

	/**
	 * Override to create a default group-specific SignerTO.
	 *
	 * @return a new instance
	 */
	protected abstract SignerTO createTemplate();

	/**
	 * Load the list of email pattern types which are needed by the email group.
	 *
	 * @param con database connection to load the data from the database.
	 * @return return a list with all email pattern types.
	 */
	protected List<EMailPttrnType> loadPatternTypes(Connection con) throws SQLException, ServiceException {

		return loadPatternTypesById(getPatternTypeIds(), con);
	}

	/**
	 * Override to return the IDs of the pattern types of the default group.
	 *
	 * @return the set of pattern type IDs
	 */
	protected abstract Set<Integer> getPatternTypeIds();

	/**
	 * Load the list of email pattern types with a list of IDs.
	 *
	 * @param patternTypeIds email pattern IDs to get from DB
	 * @param con            database connection to load the pattern types from.
	 * @return return a list with the email pattern types
	 * @throws ServiceException is thrown when the pattern query have wrong condition statements.
	 * @throws SQLException     is thrown when Database access fails
	 */
	protected List<EMailPttrnType> loadPatternTypesById(Collection<Integer> patternTypeIds, Connection con) throws ServiceException, SQLException {

		// A null or empty ID collection returns an empty list without querying.
		if (CollectionUtils.isNullOrEmpty(patternTypeIds)) return Collections.emptyList();

		EMailPttrnType pttrnType = new EMailPttrnType();
		try {
			pttrnType.addCondition("EMailPttrnTypeId", 12, patternTypeIds);
		} catch (DatabaseException ex) {
			throw new ServiceException("Cannot add pattern condition for EMailPttrnTypeId: " + ex.getMessage(), ex);
		}
		return DaoFactory.getDao(EMailPttrnTypeDao.class).findMatching(pttrnType, con);
	}

	/**
	 * Load the email pattern types which is needed by the email group.
	 *
	 * @param pattern_type_id email pattern type ID to get the email pattern type for.
	 * @param con             database connection to load the pattern from.
	 * @return return the default email pattern type
	 */
	protected EMailPttrnType loadPatternType(Integer pattern_type_id, Connection con) throws SQLException {

		if (pattern_type_id == null) return null;

		EMailPttrnType pttrnType = new EMailPttrnType();
		pttrnType.setEMailPttrnTypeId(pattern_type_id);
		return CollectionUtils.getFirst((Collection<EMailPttrnType>) DaoFactory.getDao(EMailPttrnTypeDao.class).findMatching(pttrnType, con));
	}

	// The default email group of the organization, set by defaultGroupExists and createDefaultGroup
	protected EMailGroup emailGroup;

	/**
	 * Get email group ID.
	 *
	 * @return returns the group ID.
	 * @throws ServiceException is thrown if email group Id is null.
	 */
	private final Long getEMailGroupId() throws ServiceException {

		// The field is set by defaultGroupExists and createDefaultGroup, and is null when the lookup found no group.
		if (emailGroup == null) {
			throw new ServiceException("EMail Group is not set. Call checkAndCreateEmailGroup first.");
		}

		return emailGroup.getId();
	}

	/**
	 * Create default group if not exists.
	 *
	 * @param orgId organization ID to create the email group for.
	 * @param con   database connection to load the pattern from.
	 */
	protected void checkDefaultGroup(@NotNull Long orgId, Connection con) throws ServiceException, SQLException, RestException {

		// defaultGroupExists overwrites emailGroup with the lookup result on every call, including
		// null.
		if (!defaultGroupExists(orgId, con)) {
			createDefaultGroup(orgId, con);
		}
	}

	/**
	 * Create the default email group.
	 *
	 * @param orgId organization ID to create the email group for.
	 * @param con   database connection.
	 */
	private final void createDefaultGroup(@NotNull Long orgId, Connection con) throws ServiceException, SQLException, RestException {

		// The supplier defers building the message until the ID is actually null.
		Objects.requireNonNull(orgId, () -> "Cannot create the default email group '" + getInternalName() + "'. OrgId is null.");

		Logger.logInfo("Create default email group '" + getInternalName() + "' with type '" + getGroupType() + "' in org '" + orgId + "'.");

		EMailGroup newEMailGroup = createGroupBo(orgId);

		// The BO is handed to the service for this org. The stored group is then read back into emailGroup.
		getEMailGroupService().createEMailGroup(newEMailGroup, orgId);
		emailGroup = getEMailGroupService().findDefaultEMailGroup((long) getGroupType(), orgId);
	}

	@NotNull
	public EMailGroup createGroupBo(@NotNull Long orgId) {
		Objects.requireNonNull(orgId, "Cannot create email group BO for default email group. OrgId is null.");

		// One Date instance is used so that the created and modified dates are identical.
		Date date = new Date();

		EMailGroup eMailGroup = new EMailGroup();
		eMailGroup.setOrgId(orgId);
		eMailGroup.setEMailGroupTypeId((long) getGroupType());
		eMailGroup.setShortName(getInternalName());
		eMailGroup.setName(getDisplayName());
		eMailGroup.setDescription("Default EMail Group : " + getDisplayName());
		eMailGroup.setThemeChanged(true);
		eMailGroup.setModifiedDate(date);
		eMailGroup.setCreatedDate(date);
		eMailGroup.setFontSize(12);
		eMailGroup.setFontSizeFooter(12);
		eMailGroup.setFontSizeSummary(16);

		return eMailGroup;
	}

	/**
	 * Check if the default group exists in the organization.
	 *
	 * @param orgId organization ID to check for the existence of the default email group.
	 * @param con   database connection.
	 * @return returns true if the default email group exists.
	 */
	private final boolean defaultGroupExists(@NotNull Long orgId, Connection con) throws SQLException, RestException {

		Objects.requireNonNull(orgId, () -> "Cannot check whether the default email group '" + getInternalName() + "' exists. OrgId is null.");

		Logger.logInfo("Check if default email group '" + getInternalName() + "' with type '" + getGroupType() + "' exists in org '" + orgId + "'.");

		// Overwrites the state left by an earlier org, because the same instance is reused for
		// several orgs.
		emailGroup = getEMailGroupService().findDefaultEMailGroup((long) getGroupType(), orgId);

		if (emailGroup != null) {
			Logger.logInfo("Default email group '" + getInternalName() + "' with type '" + getGroupType() + "' exists in org '" + orgId + "'.");
			return true;
		}

		Logger.logInfo("Default email group '" + getInternalName() + "' with type '" + getGroupType() + "' does not exist in org '" + orgId + "'. Will create the email group.");

		return false;
	}

	/**
	 * Checks whether an email pattern type is supported by the group.
	 *
	 * @param patternTypeId email pattern type id to check for.
	 * @return if an email pattern type is supported by the group.
	 */
	private final boolean supportsPatternType(Integer patternTypeId) {
		// A null type is never supported, so getGroupForPatternType throws for it and
		// loadEMailPatterns returns an empty list.
		if (patternTypeId == null) return false;

		return getPatternTypeIds().contains(patternTypeId);
	}
}
