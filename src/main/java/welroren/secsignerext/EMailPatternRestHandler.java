/*
 * Serves email templates (patterns) of an email group over REST, storing each response in the
 * inherited result field. A read either lists the templates of a group or pattern type, keyed by
 * pattern id, or loads one template with its group and theme; an update changes, resets or creates
 * a pattern; a delete removes one pattern unless it is the last one of its type in the group.
 * Every action checks its data right before touching the database. getEmptyHtml later renders
 * result as a list or a details page, and the details page uses the theme field, so a details load
 * must have run on the same instance first.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Language;

/**
 * REST handler for email templates.
 */
public class EMailPatternRestHandler extends RestRequest
{
	/**
	 * Parameter names handed out by getInfoParamNames; the same static array is returned on every
	 * call.
	 */
	private final static String[] infoParamNames = { "list" };

	/**
	 * Set only by loadTemplateDetails; buildDetailsHtml adds the themed style block only when this
	 * is non-null.
	 */
	private EMailTheme theme;

	/**
	 * Looks the service up again on every call; nothing is cached in the handler.
	 */
	private EMailGroupService groupService() throws RestException
	{
		return ServiceLocator.getInstance().getService(EMailGroupService.class);
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException, RestException
	{
		// With URL parameters the request names a group and/or pattern type; without them,
		// loadTemplateList is called with every filter null.
		if (hasUrlParams())
		{
			// A group segment wrapped in '%' returns at once without loading anything, so result
			// keeps whatever it held before.
			if (StringUtil.isWrappedWith(getStringParam("EMailGroup"), '%'))
			{
				return;
			}
			Long patternTypeId = getLongParamByName("EMailPatternType");
			Long groupId = getLongParamByName("EMailGroup");
			Long languageId = getLongParamByName("Language");
			// If no numeric language id was read but a Language parameter is present, the
			// parameter is taken as a language code and mapped to its index.
			if (languageId == null && hasParams("Language"))
			{
				languageId = (long) LanguageDao.indexOfCode(getStringParam("Language"));
			}
			// At least one of pattern type and group must be given; the language alone is not
			// enough.
			if (patternTypeId == null && groupId == null)
			{
				throw unknownParameter();
			}
			// Without a language the templates of every language are listed; with one, exactly one
			// template is loaded in detail.
			if (languageId == null)
			{
				result = loadTemplateList(groupId, patternTypeId, (String) null, requestContext, connection);
			}
			else
			{
				result = loadTemplateDetails(groupId, patternTypeId, languageId, requestContext, connection);
			}
		}
		else
		{
			result = loadTemplateList((Long) null, (Long) null, (String) null, requestContext, connection);
		}
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException, RestException
	{
		// With URL parameters an existing pattern, identified by the EMailPattern segment, is
		// changed; without them a new pattern is built from the request parameters.
		if (hasUrlParams())
		{
			// The id is the path segment after the resource name.
			Long patternId = getLongParamByName("EMailPattern");
			if (patternId == null)
			{
				throw unknownParameter();
			}
			result = updateTemplate(patternId, requestContext, connection);
		}
		else
		{
			result = createTemplate(requestContext, connection);
		}
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException, RestException
	{
		// A delete takes exactly one URL parameter, the pattern id; any other count is rejected
		// before the id is read.
		if (getParamCount() == 1)
		{
			Long patternId = getLongParamByName("EMailPattern");
			if (patternId == null)
			{
				throw unknownParameter();
			}
			deleteTemplate(patternId, requestContext, connection);
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	@Override
	public String getDefaultPath(RequestContext requestContext, Connection connection)
	{
		// The group name segment is appended to the email group resource path, so the default path
		// points back to the owning group.
		String groupName = getStringParam("EMailGroup");
		return EMailGroupRestResource.restPath + '/' + groupName;
	}

	final private Map<String, Object> loadTemplateList(Long groupId, Long patternTypeId,
			String languageCode, RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException, RestException
	{
		// Returns a map keyed by pattern id, each value being a template map from toTemplateMap.
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList");
		Map<String, Object> result = new HashMap<>();
		// A type without a group falls back to the org's default group for that type; with both,
		// the group's type must match the type's group or a 400 is thrown.
		if (patternTypeId != null)
		{
			if (groupId == null)
			{
				groupId = DefaultEMailGroup.getDefaultEMailGroupId(patternTypeId.intValue(), getOrgId());
			}
			else
			{
				EMailGroup group = groupService().getEMailGroup(groupId, getOrgId());
				checkPatternType(patternTypeId, group);
			}
		}
		if (groupId == null)
		{
			throw new RestException("Cannot get email template list for email group. The email group id is null.", 400);
		}
		List<EMailPattern> patterns;
		// A language code narrows the query to that language's index; without one, patterns of
		// every language are loaded.
		if (StringUtil.hasText(languageCode))
		{
			patterns = groupService().getEMailPatternsByType(groupId, patternTypeId, LanguageDao.indexOfCode(languageCode), false,
					getOrgId());
		}
		else
		{
			patterns = groupService().getEMailPatterns(groupId, patternTypeId, false, getOrgId());
		}
		if (!patterns.isEmpty())
		{
			// The sets are shared per pattern type, so every template map of one type holds the
			// same set instance. For example, type 5 stored in de and en gives both maps
			// languagecodes [de, en] in the order found.
			Map<String, Set<String>> languageCodes = new HashMap<>();
			Map<String, Set<String>> languageNames = new HashMap<>();
			for (EMailPattern pattern : patterns)
			{
				EMailPatternMap template = DefaultEMailGroup.buildPatternMap(pattern);
				Map<String, Object> map = toTemplateMap(template, requestContext, connection);
				String patternTypeKey = String.valueOf(pattern.getEMailPttrnTypeId());
				Set<String> patternTypeLanguageCodes = languageCodes.computeIfAbsent(patternTypeKey,
						key -> new LinkedHashSet<>());
				patternTypeLanguageCodes.add((String) map.get("languagecode"));
				Set<String> patternTypeLanguages = languageNames.computeIfAbsent(patternTypeKey, key -> new LinkedHashSet<>());
				patternTypeLanguages.add((String) map.get("language"));
				map.put("languagecodes", patternTypeLanguageCodes);
				map.put("languagenames", patternTypeLanguages);
				result.put(pattern.getId().toString(), map);
			}
		}
		return result;
	}

	/**
	 * Loads the patterns of one email group, one per pattern type, preferring the given language.
	 */
	final Map<String, Object> loadTemplatesForLanguage(Long groupId, String languageCode, RequestContext requestContext,
			Connection connection) throws SQLException, ServiceException, RestException
	{
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList");
		Map<String, Object> result = new HashMap<>();
		List<EMailPattern> patterns = groupService().getEMailPatterns(groupId, null, false, getOrgId());
		// Keeps one pattern per pattern type id, chosen by the loop below.
		Map<Integer, EMailPattern> filteredPatterns = new HashMap<>();
		int languageId = LanguageDao.indexOfCode(languageCode);
		for (EMailPattern pattern : patterns)
		{
			// A pattern in the requested language always replaces the slot; any other language
			// only fills an empty one. With type 3 in en then de and de requested, en fills the
			// slot and de then replaces it; if de is absent, the first pattern found for the type
			// stays.
			if (pattern.getLanguageId().intValue() == languageId)
			{
				filteredPatterns.put(pattern.getEMailPttrnTypeId(), pattern);
			}
			else if (!filteredPatterns.containsKey(pattern.getEMailPttrnTypeId()))
			{
				filteredPatterns.put(pattern.getEMailPttrnTypeId(), pattern);
			}
		}
		// Each type holds a single pattern here, so each set ends with one entry.
		Map<String, Set<String>> languageCodes = new HashMap<>();
		Map<String, Set<String>> languageNames = new HashMap<>();
		for (EMailPattern pattern : filteredPatterns.values())
		{
			EMailPatternMap template = DefaultEMailGroup.buildPatternMap(pattern);
			Map<String, Object> map = toTemplateMap(template, requestContext, connection);
			String patternTypeKey = String.valueOf(pattern.getEMailPttrnTypeId());
			Set<String> patternTypeLanguageCodes = languageCodes.computeIfAbsent(patternTypeKey,
					key -> new LinkedHashSet<>());
			patternTypeLanguageCodes.add((String) map.get("languagecode"));
			Set<String> patternTypeLanguages = languageNames.computeIfAbsent(patternTypeKey, key -> new LinkedHashSet<>());
			patternTypeLanguages.add((String) map.get("language"));
			map.put("languagecodes", patternTypeLanguageCodes);
			map.put("languagenames", patternTypeLanguages);
			result.put(pattern.getId().toString(), map);
		}
		return result;
	}

	final private void checkPatternType(Long patternTypeId, EMailGroup group)
			throws RestException, ServiceException
	{
		// The group type expected for a pattern type comes from the default group definition; a
		// group of any other type causes a 400 naming both ids.
		DefaultEMailGroup defaultEMailGroup = DefaultEMailGroup.getGroupForPatternType(patternTypeId.intValue());
		if (group.getEMailGroupTypeId().intValue() != defaultEMailGroup.getGroupType())
		{
			throw new RestException("The email pattern " + patternTypeId + " does not belong to the type of email group "
					+ group.getEMailGroupTypeId() + ".", 400);
		}
	}

	final private Map<String, Object> loadTemplateDetails(Long groupId, Long patternTypeId, Long languageId,
			RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		// All three ids are required; the lookup must find exactly one pattern, giving 404 for
		// none and 500 for more than one.
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails");
		if (groupId == null)
		{
			throw new RestException("Email group id is null.", 400);
		}
		if (patternTypeId == null)
		{
			throw new RestException("Email pattern type id is null.", 400);
		}
		if (languageId == null)
		{
			throw new RestException("Could not find instance of email pattern with type id '" + patternTypeId
					+ "' for email group with ID '" + groupId + "'. Language id is null.", 400);
		}
		Long orgId = getOrgId();
		List<EMailPattern> patterns = groupService().getEMailPatternsByType(groupId, patternTypeId, languageId.intValue(), true,
				orgId);
		if (patterns.isEmpty())
		{
			throw new RestException("Could not find instance of email pattern with type ID '" + patternTypeId
					+ "' for email group with ID '" + groupId + "' for language '" + LanguageDao.codeOf(languageId.intValue())
					+ " (" + languageId + ")'", 404);
		}
		if (patterns.size() != 1)
		{
			throw new RestException("Found " + patterns.size() + " instances of email pattern with type ID '" + patternTypeId
					+ "' for email group with ID '" + groupId + "' for language '"
					+ LanguageDao.codeOf(languageId.intValue()) + " (" + languageId + ")' in database.", 500);
		}
		EMailPatternMap pattern = DefaultEMailGroup.buildPatternMap(patterns.get(0));
		Map<String, Object> result = toTemplateMap(pattern, requestContext, connection);
		// This code was derived from the pattern's language id inside toTemplateMap, with English
		// used when the id is null.
		String languageCode = MapUtils.getFirstValue(result, "languagecode");
		EMailGroup emailGroup = groupService().getEMailGroup(groupId, orgId);
		// The theme is stored in the field before the type check, so it is kept for
		// buildDetailsHtml even if checkPatternType then throws.
		theme = EMailGroupService.buildThemeValues(emailGroup, languageCode, connection);
		checkPatternType(patternTypeId, emailGroup);
		result.put("emailgroup", groupService().toMap(emailGroup, translate(languageCode)));
		// The theme map gets an "emaillogo" entry built from the org theme's logo URL for this
		// theme.
		result.put("emailtheme",
				MapUtils.putOrDefault(BaseTransferObject.toMap(theme), "emaillogo",
						OrgThemeService.getOrgTheme(orgId).getEmailLogoUrl(theme)));
		// A details result covers one language, so both lists hold a single entry.
		result.put("languagecodes", Collections.singletonList(languageCode));
		result.put("languagenames", Collections.singletonList(result.get("language")));
		return result;
	}

	final private Map<String, Object> updateTemplate(Long patternId, RequestContext requestContext, Connection connection)
			throws RestException, ServiceException, SQLException
	{
		// The pattern must exist in the caller's org; the reset parameter switches to restoring
		// default content instead of applying request values.
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate");
		Long orgId = getOrgId();
		EMailPattern pattern = groupService().getEMailPattern(patternId, orgId);
		if (pattern == null)
		{
			throw itemNotFound("EMailPattern", patternId);
		}
		if (hasRequestParam("reset"))
		{
			return resetTemplate(patternId, connection);
		}
		boolean oldFormat = ObjectUtils.isTrue(pattern.getOldFormat());
		// The stored old-format flag decides in buildPattern whether the submitted body is always
		// converted to plain text.
		EMailPattern updatedPattern = buildPattern(oldFormat);
		groupService().saveEMailPattern(patternId, updatedPattern, orgId);

		Long groupId = pattern.getEMailGroupId();
		Integer patternTypeId = pattern.getEMailPttrnTypeId();

		// Only the description is set, so every pattern of this type in the group, in every
		// language, gets the new description while its other fields stay as they are.
		EMailPattern descriptionPattern = new EMailPattern();
		descriptionPattern.setDescription(updatedPattern.getDescription());
		long updateCount = groupService().updateEMailPatternType(groupId, patternTypeId, descriptionPattern, orgId);
		Logger.logSevere("Updated description of " + updateCount + " email pattern of type '" + patternTypeId
				+ "' in email pattern group with ID '" + groupId + "' in org with ID '" + orgId + "'.");

		// The map is built from the pattern as loaded before the save; putPatternValues then lays
		// the saved values over it.
		EMailPatternMap template = DefaultEMailGroup.buildPatternMap(pattern);
		Map<String, Object> templateMap = toTemplateMap(template, requestContext, connection);
		return putPatternValues(templateMap, updatedPattern);
	}

	private final Map<String, Object> resetTemplate(Long patternId, Connection connection)
			throws RestException, ServiceException, SQLException
	{
		EMailPattern oldPattern = groupService().getEMailPattern(patternId, getOrgId());
		if (oldPattern == null)
		{
			throw itemNotFound("EMailPattern", patternId);
		}
		Date now = new Date();
		Long userId = getSessionUserId();
		// Both the type and the language are needed to find the default pattern; a missing one is
		// reported as a server error.
		if (oldPattern.getEMailPttrnTypeId() == null || oldPattern.getLanguageId() == null)
		{
			throw serverError("Email pattern with ID '" + oldPattern + "' does not have an email pattern type or a language.");
		}
		int languageId = oldPattern.getLanguageId().intValue();
		// The replacement content is looked up by type, language, group and org; an empty result
		// gives 422.
		List<EMailPattern> patterns = DefaultEMailGroup.loadEMailPatterns(oldPattern.getEMailPttrnTypeId(), languageId,
				oldPattern.getEMailGroupId(), oldPattern.getOrgId(), connection);
		if (patterns.isEmpty())
		{
			throw new RestException("Did not find an email pattern for language '" + LanguageDao.codeOf(languageId) + "'.", 422);
		}
		Logger.logSevere("Reset email pattern '" + oldPattern + "' and update with values loaded from server jar.");
		new EMailPattern().setId(oldPattern.getId());
		// Only the first default pattern is used; subject, body, description and format flag are
		// copied, and the change is stamped with the current time and session user.
		EMailPattern newPattern = patterns.get(0);
		EMailPattern updatePattern = new EMailPattern();
		updatePattern.setSubject(newPattern.getSubject());
		updatePattern.setEmailBody(newPattern.getEmailBody());
		updatePattern.setDescription(newPattern.getDescription());
		updatePattern.setOldFormat(newPattern.getOldFormat());
		updatePattern.setModifiedDate(now);
		updatePattern.setModifiedBy(userId);
		// Database and service failures while saving are rethrown as a server error that carries
		// the cause.
		try
		{
			groupService().saveEMailPattern(oldPattern.getId(), updatePattern, getOrgId());
		}
		catch (ServiceException | SQLException e)
		{
			throw serverErrorWithCause("Could not update email pattern in database", e);
		}
		BaseDao.copyAttributes(updatePattern, oldPattern, true);
		// The response is built from oldPattern after the attribute copy.
		return toPatternMap(oldPattern);
	}

	private final Map<String, Object> createTemplate(RequestContext requestContext, Connection connection)
			throws RestException, ServiceException, SQLException
	{
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate");
		// Passing true makes buildPattern always convert the body to plain text; the stored
		// pattern is then marked as new format.
		EMailPattern pattern = buildPattern(true);
		// Group and pattern type are required, while the language may stay unset.
		if (pattern.getEMailGroupId() == null)
		{
			throw new RestException("Cannot create a new email template. The email group id is null.", 400);
		}
		if (pattern.getEMailPttrnTypeId() == null)
		{
			throw new RestException("Cannot create a new email template. The email pattern type id is null.", 400);
		}
		pattern.setOldFormat(Boolean.FALSE);
		EMailGroup emailGroup = groupService().getEMailGroup(pattern.getEMailGroupId(), getOrgId());
		// The org id is taken from the email group rather than the session, so the pattern lands
		// in the group's org.
		pattern.setOrgId(emailGroup.getOrgId());
		try
		{
			// Inserted directly through the DAO on the request's connection; a DatabaseException
			// becomes a server error.
			DaoFactory.getDao(EMailPatternDao.class).insert(pattern, connection);
		}
		catch (DatabaseException e)
		{
			throw serverErrorWithCause("Could not create a new email template", e);
		}
		EMailPatternMap template = DefaultEMailGroup.buildPatternMap(pattern);
		return toTemplateMap(template, requestContext, connection);
	}

	private final Map<String, Object> deleteTemplate(Long patternId, RequestContext requestContext, Connection connection)
			throws RestException, ServiceException, SQLException
	{
		assertDataRight("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate");
		EMailPatternDao patternDao = DaoFactory.getDao(EMailPatternDao.class);
		EMailPattern pattern = groupService().getEMailPattern(patternId, getOrgId());
		if (pattern == null)
		{
			throw itemNotFound("EMailPattern", patternId);
		}
		// A probe with only type and group set counts every language version of this template in
		// the group.
		EMailPattern other = new EMailPattern();
		other.setEMailPttrnTypeId(pattern.getEMailPttrnTypeId());
		other.setEMailGroupId(pattern.getEMailGroupId());
		long count = patternDao.countMatching(other, connection);
		if (count == 0)
		{
			throw itemNotFound("EMailPattern", patternId);
		}
		// With a single version left, deleting would leave the group without this template type,
		// so it is refused with 403.
		if (count == 1)
		{
			throw new RestException("Cannot delete email template with ID '" + patternId
					+ "'. It is the only version of this email template in th email group with ID '"
					+ pattern.getEMailGroupId() + "'.", 403);
		}
		// A second probe by id alone must match exactly one row: more gives 500, none gives 404.
		other = new EMailPattern();
		other.setId(patternId);
		count = patternDao.countMatching(other, connection);
		if (count > 1)
		{
			throw new RestException(
					"Could not delete email template. Found " + count + " instances with ID '" + patternId
							+ "' in database. Must be exactly 1.",
					500);
		}
		if (count == 0)
		{
			throw itemNotFound("EMailPattern", patternId);
		}
		groupService().deleteEMailPatterns(patternId, getOrgId());
		return toPatternMap(pattern);
	}

	/**
	 * Returns the set attributes of a pattern by lower-case name, dates as milliseconds, with its id.
	 */
	private static Map<String, Object> toPatternMap(EMailPattern pattern)
	{
		Map<String, Object> map = BaseDao.toMap(pattern, false, true);
		map.put("id", pattern.getId());
		return map;
	}

	/**
	 * Lays the set values of the submitted pattern over a template map. The body is also given as
	 * "message", decoded as UTF-8 like in {@link #toTemplateMap}.
	 */
	private static Map<String, Object> putPatternValues(Map<String, Object> templateMap, EMailPattern pattern)
	{
		templateMap.putAll(BaseDao.toMap(pattern, false, true));
		if (pattern.getEmailBody() != null)
		{
			templateMap.put("message", new String(pattern.getEmailBody(), StandardCharsets.UTF_8));
		}
		return templateMap;
	}

	final Map<String, Object> toTemplateMap(EMailPatternMap template, RequestContext requestContext,
			Connection connection) throws SQLException, ServiceException, RestException
	{
		// Starts from the transfer object's map and then adds or overwrites the keys the views
		// read.
		Map<String, Object> result = BaseTransferObject.toMap(template);
		result.put("subject", template.getSubject());
		result.put("type", template.getType());
		// The list and details views group and detect single templates by this key.
		result.put("emailpttrntypeid", template.getType());
		result.put("emailtemplateid", template.getTemplateId());
		// The sender address comes from the mail settings of the pattern's organization, as in the
		// email group map.
		result.put("defaultsenderaddress", EMailGroupService.defaultSenderAddress(template.getOrgId()));
		// The default SMS sender name also comes from the pattern's org.
		result.put("defaultsendersms", ServiceLocator.getInstance().getService(SmsProvConfigService.class).getDefaultSenderName(template.getOrgId()));
		// The channel marker and its localized label depend on the pattern type: SMS types give
		// sms, special types give push, and every other type gives email.
		if (DefaultEMailGroup.isSmsPatternType(template.getType()))
		{
			result.put("smsemail-localized", translateWith("71000028"));
			result.put("smsemail", "sms");
		}
		else if (DefaultEMailGroup.isSpecialPatternType(template.getType()))
		{
			result.put("smsemail-localized", translateWith("70004760"));
			result.put("smsemail", "push");
		}
		else
		{
			result.put("smsemail-localized", translateWith("71000026"));
			result.put("smsemail", "email");
		}
		Long languageId = template.getLanguageId();
		// A template without a language is treated as English, so languageid and languagecode are
		// always set.
		if (languageId == null)
		{
			languageId = (long) LanguageDao.indexOfCode("en");
		}
		result.put("languageid", languageId);
		result.put("languagecode", LanguageDao.codeOf(languageId.intValue()));
		if (template.getMessage() != null)
		{
			// The body is stored as bytes and exposed as UTF-8 text, matching the encoding in
			// buildPattern.
			result.put("message", new String(template.getMessage(), StandardCharsets.UTF_8));
		}

		LanguageDao languageDao = DaoFactory.getDao(LanguageDao.class);
		Language language = languageDao.findById(languageId.intValue(), connection);
		if (language != null)
		{
			// The display name is German only when the handler's language code is exactly "de";
			// every other code gets the English name, and an unknown id gets "unknown (id)".
			if (getLanguageCode().equals("de"))
			{
				result.put("language", language.getGermanName());
			}
			else
			{
				result.put("language", language.getEnglishName());
			}
		}
		else
		{
			result.put("language", "unknown (" + languageId + ")");
		}
		return result;
	}

	/**
	 * Creates an email pattern from the parameters of the HTTP request.
	 * 
	 * @param oldFormat If {@code true}, the email body is always converted to plain text.
	 * @return The new email pattern.
	 */
	private final @NotNull EMailPattern buildPattern(boolean oldFormat) throws RestException
	{
		EMailPattern pattern = new EMailPattern();
		Integer patternTypeId = getIntegerFirst("emailpttrntypeid");
		if (patternTypeId != null)
		{
			pattern.setEMailPttrnTypeId(patternTypeId);
		}
		Long groupId = getLongFirst("emailgroupid");
		if (groupId != null)
		{
			pattern.setEMailGroupId(groupId);
		}
		// The language may be given as an id or as a code, but not both.
		String languageIdStr = getRequestParam("languageid");
		String languageCode = getRequestParam("languagecode");
		if (languageIdStr != null && languageCode != null)
		{
			throw new RestException("Both values languageid and languagecode cannot be set at the same time.", 400);
		}
		if (languageIdStr != null)
		{
			// The languageid value is first tried as a code; only when that yields no index (0) is
			// it parsed with Long.decode, which also accepts hex such as "0x3" and throws
			// NumberFormatException for other text.
			int languageId = LanguageDao.indexOfCode(languageIdStr);
			if (languageId > 0)
			{
				pattern.setLanguageId(Long.valueOf(languageId));
			}
			else
			{
				pattern.setLanguageId(Long.decode(languageIdStr));
			}
		}
		else if (languageCode != null)
		{
			int languageId = LanguageDao.indexOfCode(languageCode);
			if (languageId == 0)
			{
				throw new RestException("Could not get language id from language code '" + languageCode + "'.", 400);
			}
			pattern.setLanguageId(Long.valueOf(languageId));
		}
		String description = getRequestParam("description");
		// A missing description becomes empty, and updateTemplate copies it to every pattern of
		// the same type.
		if (description == null)
		{
			description = "";
		}
		pattern.setDescription(description);
		pattern.setModified(Boolean.TRUE);
		pattern.setSubject(getRequestParam("subject"));
		String body = StringUtil.nullToEmpty(getRequestParam("body"));
		// The oldformat parameter counts only when present and parsed as true.
		boolean inputOldFormat = hasRequestParam("oldformat")
				&& Boolean.parseBoolean(getRequestParam("oldformat"));
		// The body is converted unless the stored pattern is new format and the request marks its
		// input as old format. Only exact lowercase div and p tags without attributes are matched,
		// so "<p>Hi</p><p>Bye</p>" becomes "Hi\nBye\n" and then "Hi\nBye" after trimming.
		if (oldFormat || !inputOldFormat)
		{
			body = body.replaceAll("(<div>|<p>)", "");
			body = body.replaceAll("(</div>|</p>)", "\n");
			body = StringUtil.brToNewline(body);
			body = StringUtil.collapseNewlines(body, 2).trim();
		}
		// Stored as UTF-8 bytes, the encoding toTemplateMap and putPatternValues decode with.
		pattern.setEmailBody(body.getBytes(StandardCharsets.UTF_8));
		return pattern;
	}

	@Override
	public StringBuilder getEmptyHtml()
	{
		// Any request with URL parameters renders the details page, including a group listing
		// without a language, which is why buildDetailsHtml also accepts a list result.
		if (hasUrlParams())
		{
			return buildDetailsHtml();
		}
		return buildListText();
	}

	@Override
	protected String[] getInfoParamNames()
	{
		return infoParamNames;
	}

	/**
	 * Taken from the inherited ALL_METHODS constant.
	 */
	private static final Set<Integer> allowedMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}

	final private StringBuilder buildListText()
	{
		// Renders every value of the current result, with the flag passed to renderMap set to
		// true.
		return renderTemplates(result.values(), true);
	}

	/**
	 * Renders a list of email template maps, one per pattern type, preferring the user's language, then English.
	 * 
	 * @param templates The list of templates
	 * @return A string builder containing the rendered list.
	 */
	@SuppressWarnings("unchecked")
	final StringBuilder renderTemplates(Collection<?> templates, boolean ctoEnabled)
	{
		String languageCode = getLanguageCode();
		// Keyed by pattern type id, one template per type. With user language de and templates of
		// one type in the order fr, en, de, fr fills the slot, en replaces it and de replaces en;
		// in the order de, en, the en template is skipped because the slot already holds de.
		Map<String, Object> templatesMap = new HashMap<>();
		// Each element is cast to a map, so the collection must hold template maps only.
		for (Map<?, ?> template : (Collection<Map<?, ?>>) templates)
		{
			String defaultGroupTemplateLanguageCode = MapUtils.getFirstValue(template, "languagecode");
			String patternTypeId = MapUtils.getFirstValue(template, "emailpttrntypeid");
			// The user's language replaces any earlier entry, English replaces any entry that is
			// not in the user's language, and other languages only fill an empty slot.
			if (!languageCode.equalsIgnoreCase(defaultGroupTemplateLanguageCode)
					&& !"en".equalsIgnoreCase(defaultGroupTemplateLanguageCode))
			{
				if (!templatesMap.containsKey(patternTypeId))
				{
					templatesMap.put(patternTypeId, template);
				}
			}
			else if (languageCode.equalsIgnoreCase(defaultGroupTemplateLanguageCode)
					|| !templatesMap.containsKey(patternTypeId)
					|| !languageCode.equalsIgnoreCase(
							MapUtils.getFirstValue((Map<?, ?>) templatesMap.get(patternTypeId), "languagecode")))
			{
				templatesMap.put(patternTypeId, template);
			}
		}
		// The chosen templates go to renderMap under the name "emailtemplate".
		return renderMap(templatesMap, "emailtemplate", ctoEnabled);
	}

	final private StringBuilder buildDetailsHtml()
	{
		StringBuilder text = new StringBuilder();
		// Without a theme, from a details load, no style block is written at all.
		if (theme != null)
		{
			try
			{
				text.append("<style>");
				EMailThemeCss emailThemeCss = ServiceLocator.getInstance().getService(EMailThemeCss.class);
				// The root CSS is appended before the stylesheet parameter is read, so if reading
				// it fails the catch only closes the open style tag to keep the markup balanced.
				text.append(emailThemeCss.getRootCss(theme))
						.append(getRequiredParam("css/secsignid_email_pattern.css")).append("</style>");
			}
			catch (RestException e)
			{
				Logger.logStackTraceWithMessage(e, "Cannot add email group specific CSS code.");
				text.append("</style>");
			}
		}
		// The page template holds placeholders that are filled from the chosen template map below.
		text.append(getRequiredParam("pattern/pattern_emailtemplate_details.html"));
		Map<String, Object> emailTemplate = null;
		// a list result holds one map per template; pick the first one, or the English one if present
		if (result.get("emailpttrntypeid") == null)
		{
			for (Object value : result.values())
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> emailTemplateNext = (Map<String, Object>) value;
				if (emailTemplate == null)
				{
					emailTemplate = emailTemplateNext;
				}
				// Once a template is set, only an English one ends the loop early; otherwise the
				// first map found stays chosen.
				if (emailTemplate == null || emailTemplateNext.get("languagecode").equals("en"))
				{
					emailTemplate = emailTemplateNext;
					break;
				}
			}
		}
		else
		{
			emailTemplate = result;
		}
		// Template values become placeholder variables; the sender address is replaced with an
		// XML-escaped version, empty when missing.
		Map<String, String> variables = toStringMap(emailTemplate);
		variables.put("%defaultsenderaddress%",
				StringUtil.escapeXmlUmlauts(
						ObjectUtils.defaultIfNull(MapUtils.getFirstValue(emailTemplate, "defaultsenderaddress"), "")));
		StringUtil.replacePatternsFlagged(text, variables, false);
		return text;
	}
}
