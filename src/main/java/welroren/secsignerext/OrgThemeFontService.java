package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeFont;

/**
 * Request-scoped and session-bound. The reference clean-up on delete relies on the injected
 * dashboard config service and mail group service.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeFontService {

	/**
	 * The connection used to load and store the organization config models.
	 */
	@Injected
	private Connection connection;

	/**
	 * Helper for loading and storing organization config entries.
	 */
	@Injected
	private OrgConfigInheritance daoFactory;

	/**
	 * The service for loading, updating and deleting dashboard configs
	 */
	@Injected
	private OrgDashboardConfigService orgConfigService;

	/**
	 * The service whose font references are removed when a font is deleted.
	 */
	@Injected
	private EMailGroupService orgTextService;

	/**
	 * Gets the data access object for managing organization theme fonts.
	 * 
	 * @return The "OrgThemeFont" data access object.
	 */
	private static OrgThemeFontDao orgThemeFontDao() {
		// This cast relies on the repository for OrgThemeFont being an OrgThemeFontDao.
		return (OrgThemeFontDao) OrgConfigInheritance.getRepository(OrgThemeFont.class);
	}

	/**
	 * Generates a ID to font map for the provided org ID.
	 * 
	 * @param orgId
	 *            The org ID
	 * 
	 * @return The map
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	final Map<Long, OrgThemeFont> getFontMap(@NotNull Long orgId)
			throws SQLException, ServiceException, RestException {

		// The map holds the same entries as getFonts, keyed by their IDs.
		return BaseDao.toIdMap(getFonts(orgId));
	}

	/**
	 * Loads all org theme fonts for the given organization.
	 * 
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 * 
	 * @return The list.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	final List<OrgThemeFont> getFonts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {

		// Fonts are read through the config helper under CUSTOM_THEME_FONT_CONFIG. The force*
		// methods query the DAO directly by org ID instead.
		return daoFactory.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_THEME_FONT_CONFIG,
				connection);
	}

	/**
	 * Creates a new organization theme font.
	 * 
	 * @param orgThemeFontName
	 *            The name of the new font entry. Must not be <code>null</code>
	 *            .
	 * @param description
	 *            The optional description. May be <code>null</code>.
	 * @param customFont
	 *            The binary data of the new font entry. Must not be
	 *            <code>null</code>.
	 * @param fontType
	 *            The type of the font
	 * @param orgId
	 *            The organization ID (owner). Must not be <code>null</code>.
	 * 
	 * @return The ID of the new entry.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	final Long createFont(@NotNull String orgThemeFontName, String description, byte[] customFont,
			String fontType, @NotNull Long orgId) throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgId, "Cannot create org theme font. OrgId is null.");
		Objects.requireNonNull(orgThemeFontName, "Cannot create org theme font. Org theme font name is null.");
		// The name, data and org ID are required. The description and font type may be null.
		Objects.requireNonNull(customFont, "Cannot create org theme font. Font is null.");

		final OrgThemeFont tmpEntry = new OrgThemeFont();
		tmpEntry.setName(orgThemeFontName);
		tmpEntry.setDescription(description);
		tmpEntry.setOrgId(orgId);
		tmpEntry.setData(customFont);
		tmpEntry.setFontType(fontType);

		daoFactory.insertConfig(orgId, OrgInheritConfigName.CUSTOM_THEME_FONT_CONFIG, tmpEntry, connection);

		// The ID is read from tmpEntry after the insert, so it is only set if the helper assigns
		// it on that same object.
		return tmpEntry.getId();
	}

	/**
	 * Updates an organization theme font.
	 * 
	 * @param orgThemeFontId
	 *            The ID of the organization theme font to be updated. Must not
	 *            be <code>null</code>.
	 * @param orgThemeFontPattern
	 *            The updated organization theme font entry. Must not be
	 *            <code>null</code>.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	final void updateFont(@NotNull Long orgThemeFontId, @NotNull OrgThemeFont orgThemeFontPattern,
			@NotNull Long orgId) throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgThemeFontId, "Cannot update OrgThemeFont. Given ID must not be null.");
		Objects.requireNonNull(orgId, "Cannot update OrgThemeFont. Given OrgID must not be null.");
		Objects.requireNonNull(orgThemeFontPattern, "Cannot update OrgThemeFont. OrgThemeFont pattern must not be null.");

		daoFactory.updateConfigById(orgId, orgThemeFontId, orgThemeFontPattern,
				OrgInheritConfigName.CUSTOM_THEME_FONT_CONFIG, connection);
	}

	/**
	 * Deletes a font of the given organization and removes the references to it.
	 * 
	 * @param customOrgThemeFontId
	 *            The ID of the orgThemeFont which should be deleted. Must not be
	 *            <code>null</code>.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	final void deleteFontsForOrg(@NotNull Long customOrgThemeFontId, @NotNull Long orgId)
			throws RestException, ServiceException, SQLException {

		Objects.requireNonNull(customOrgThemeFontId, "Cannot delete OrgThemeFont. Given ID must not be null.");
		Objects.requireNonNull(orgId, "Cannot delete OrgThemeFont. Given OrgID must not be null.");

		// References in the dashboard config and in the mail group service are removed before the
		// font row. If a later step throws, the earlier removals have already been made.
		orgConfigService.removeDashboardFont(customOrgThemeFontId, orgId);

		orgTextService.deleteFont(customOrgThemeFontId, orgId);

		daoFactory.deleteConfigById(customOrgThemeFontId, orgId, OrgInheritConfigName.CUSTOM_THEME_FONT_CONFIG,
				connection);
	}

	/**
	 * Converts the given OrgThemeFont to a map.
	 * 
	 * @return The map representing this OrgThemeFont.
	 */
	public static Map<String, Object> toMap(@NotNull OrgThemeFont target) {

		Map<String, Object> retMap = BaseDao.toMap(target, false, false);

		// expose the font type as a list
		if (target.getFontType() == null) {
			// "types" is always present as a list: empty when there is no font type, otherwise
			// with one element. This matches the "types" list of image maps.
			retMap.put("types", Collections.emptyList());
		} else {
			retMap.put("types", Collections.singletonList(target.getFontType()));
		}

		return retMap;
	}

	/**
	 * Converts a collection of OrgThemeFont to a map (IDString -> value).
	 * 
	 * @return The map representing all given OrgThemeFont.
	 */
	@NotNull
	public static Map<String, Object> toMaps(Collection<OrgThemeFont> targets) {

		if (null == targets) {
			return Collections.emptyMap();
		}

		// Map keys are the IDs as strings. A font with a null ID throws NullPointerException, and
		// two fonts with the same ID make Collectors.toMap throw IllegalStateException.
		return targets.stream()
				.collect(Collectors.toMap(e -> e.getId().toString(), OrgThemeFontService::toMap));
	}

	/**
	 * Generates a data-uri for a specific font file.
	 * 
	 * @param customFont
	 *            The binary data of the font.
	 * 
	 * @return The data uri
	 */
	public static String toDataUri(byte[] customFont) {
		if (customFont == null) {
			return null;
		}
		// The URI is always labelled font/ttf, whatever font type is stored. For example, the
		// bytes 0x00 0x01 give "data:font/ttf;charset=utf-8;base64,AAE=".
		return "data:font/ttf;charset=utf-8;base64," + Base64Util.encode(customFont);
	}

	/**
	 * Deletes all fonts of the given organization.
	 * 
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 * 
	 * @return The number of deleted fonts.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 */
	final long countFonts(@NotNull Long orgId) throws ServiceException, SQLException {

		final OrgThemeFont pattern = new OrgThemeFont();
		pattern.setOrgId(orgId);
		// This deletes every font of the org and returns the number removed.
		return orgThemeFontDao().delete(pattern, connection);
	}

	/**
	 * Forces an update of the provided org theme font.
	 * 
	 * @param orgThemeFont
	 *            The org theme font to update. Must not be <code>null</code>.
	 * 
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown if the font has no ID or is not found in its
	 *             organization.
	 * @throws DatabaseException
	 *             Thrown in case of a problem while updating the database.
	 */
	public void forceUpdateFont(@NotNull OrgThemeFont orgThemeFont)
			throws SQLException, ServiceException, DatabaseException {

		Objects.requireNonNull(orgThemeFont, "Cannot force update org theme fonts. Given orgThemeFont object must not be null.");

		// An ID is required because the template below matches on both ID and org ID.
		if (orgThemeFont.getId() == null) {
			throw new ServiceException("Cannot update orgThemeFont. It's ID is null.");
		}

		// Find the font by ID and organization to update...
		final OrgThemeFont template = new OrgThemeFont();
		template.setId(orgThemeFont.getId());
		template.setOrgId(orgThemeFont.getOrgId());

		// The update runs only if a row with this ID exists in the font's own org. An ID belonging
		// to another org is reported as not found.
		if (orgThemeFontDao().countMatching(template, connection) == 0) {
			throw new ServiceException("Cannot update orgThemeFont with ID " + orgThemeFont.getId() + ". Not found in org "
					+ orgThemeFont.getOrgId() + ".");
		} else {
			// The row matched by the template is overwritten with the values of orgThemeFont.
			orgThemeFontDao().updateMatching(orgThemeFont, template, connection);
		}
	}

	/**
	 * Forces creation of a font entry.
	 * 
	 * @param orgThemeFontName
	 *            The name of the new entry.
	 * @param description
	 *            The optional description. May be <code>null</code>.
	 * @param customFont
	 *            The binary data of the new font entry.
	 * @param fontTypes
	 *            The type of the font
	 * @param orgId
	 *            The organization ID (owner).
	 * 
	 * @return The ID of the new font.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws DatabaseException
	 *             Thrown in case of a problem while updating the database.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	@NotNull
	public Long forceCreateFont(String orgThemeFontName, String description, byte[] customFont, String fontTypes,
			Long orgId) throws ServiceException, DatabaseException, SQLException {

		// Unlike createFont, there are no null checks here. The insert goes straight to the DAO,
		// bypassing the config helper.
		final OrgThemeFont tmpFont = new OrgThemeFont();
		tmpFont.setName(orgThemeFontName);
		tmpFont.setDescription(description);
		tmpFont.setOrgId(orgId);
		tmpFont.setData(customFont);
		tmpFont.setFontType(fontTypes);

		orgThemeFontDao().insert(tmpFont, connection);

		return tmpFont.getId();
	}

	/**
	 * Forces creation of a font entry with its style and weight (an imported font).
	 *
	 * @return The ID of the new font.
	 */
	@NotNull
	public Long forceCreateFont(String orgThemeFontName, String fontStyle, Integer fontWeight, byte[] customFont,
			Long orgId) throws ServiceException, DatabaseException, SQLException {
		final OrgThemeFont tmpFont = new OrgThemeFont();
		tmpFont.setName(orgThemeFontName);
		tmpFont.setFontStyle(fontStyle);
		tmpFont.setFontWeight(fontWeight);
		tmpFont.setOrgId(orgId);
		tmpFont.setData(customFont);

		orgThemeFontDao().insert(tmpFont, connection);

		return tmpFont.getId();
	}

	/**
	 * Force retrieves all orgThemeFonts that belong to a specific organization.
	 * 
	 * @param orgId
	 *            The organization the fonts belong to. Must not be
	 *            <code>null</code>.
	 * 
	 * @return The list.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	public List<OrgThemeFont> forceGetFonts(@NotNull Long orgId) throws SQLException {

		Objects.requireNonNull(orgId, "Cannot force get org theme fonts. OrgId is null.");

		final OrgThemeFont tmp = new OrgThemeFont();
		tmp.setOrgId(orgId);

		return orgThemeFontDao().findMatching(tmp, connection);
	}

	/**
	 * Deletes a font entry.
	 * 
	 * @param orgThemeFontId
	 *            The ID of the font to delete.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a problem while deleting the entry.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	public void forceDeleteFonts(@NotNull Long orgThemeFontId, @NotNull Long orgId)
			throws ServiceException, SQLException {

		Objects.requireNonNull(orgId, "Cannot force delete org theme fonts. OrgId is null.");

		final OrgThemeFont tmpFont = new OrgThemeFont();
		tmpFont.setOrgId(orgId);
		tmpFont.setId(orgThemeFontId);

		// Rows are matched by org and ID. Any result other than exactly one deleted row, including
		// zero, throws ConfigLoadException, and that happens after the delete has already run.
		long counter = orgThemeFontDao().delete(tmpFont, connection);

		if (counter != 1) {
			throw new ConfigLoadException(
					"Deleted " + counter + " custom theme fonts for ID '" + orgThemeFontId + "'. Must be exactly 1!");
		}
	}
}
