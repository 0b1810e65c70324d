package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.DashboardConfig;
import welroren.secsignerext.OrgThemeService.OrgThemeException;

/**
 * Request-scoped and session-bound. Every load and save below runs on the one injected connection
 * and goes through the injected config helper.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgDashboardConfigService {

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
	 * Gets the data access object for managing dashboard config entries.
	 * 
	 * @return The "DashboardConfig" data access object.
	 */
	@NotNull
	private static DashboardConfigDao dashboardConfigDao() {
		// This cast relies on the repository registered for DashboardConfig being a
		// DashboardConfigDao. If it is not, a ClassCastException is thrown here on every call.
		return (DashboardConfigDao) OrgConfigInheritance.getRepository(DashboardConfig.class);
	}

	/**
	 * Loads a dashboard configuration for the given organization.
	 *
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @return The loaded configuration.
	 *
	 * @throws OrgThemeException
	 *             Thrown in case of a problem while loading the configuration.
	 */
	@NotNull
	final OrgDashboardSettings loadOrgConfig(@NotNull Long orgId) {

		// The checked failures of the helper are wrapped into OrgThemeException, so callers need
		// not declare them. The org ID is kept in the message and the original exception is kept
		// as the cause.
		try {
			// The entries are read through the config helper under DASHBOARD_CONFIG. getOrgConfig
			// instead queries the DAO directly by org ID.
			final OrgDashboardSettings tmpConfig = new OrgDashboardSettings(
					daoFactory.getConfigListByOrg(orgId, OrgInheritConfigName.DASHBOARD_CONFIG, connection),
					orgId);

			return tmpConfig;
		} catch (ServiceException | SQLException | RestException e) {
			throw new OrgThemeException("Cannot load the org dashboard config for org '" + orgId + "'.", e);
		}
	}

	/**
	 * Removes a custom theme font references from the dashboard configuration.
	 * Should be used because a custom theme font was deleted somewhere else
	 * 
	 * @param orgThemeFontId
	 *            The ID of the custom theme font object that got deleted
	 * @param orgId
	 *            The ID of the organization the dashboard config is of
	 * @throws ServiceException
	 *             Thrown in case of a problem while persisting the setting
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the setting
	 */
	final void removeDashboardFont(@NotNull Long orgThemeFontId, @NotNull Long orgId)
			throws SQLException, ServiceException, RestException {

		Objects.requireNonNull(orgThemeFontId, "Cannot delete font in OrgConfig. OrgThemeFontId is null");
		Objects.requireNonNull(orgId, "Cannot delete font in OrgConfig. OrgId is null");

		// Only a setting that holds the deleted font is cleared.
		if (ObjectUtils.isEqual((Object) loadOrgConfig(orgId).getDashboardFontId(), (Object) orgThemeFontId)) {
			saveSetting("dashboardFontId", null, orgId);
		}
	}

	/**
	 * Deletes all ID's of a given image from the dashboard config Should be
	 * used when an image is deleted
	 * 
	 * @param orgThemeImageId
	 *            The ID of the image that is about to get deleted
	 * @param orgId
	 *            The ID of the organization the dashboard config is of
	 * @throws ServiceException
	 *             Thrown in case of a problem while persisting the settings
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the settings
	 */
	final void removeThemeImageReferences(@NotNull Long orgThemeImageId, @NotNull Long orgId)
			throws SQLException, ServiceException, RestException {

		Objects.requireNonNull(orgId, "Cannot delete org theme image reference in org config. OrgId is null.");
		Objects.requireNonNull(orgThemeImageId,
				"Cannot delete org theme image reference in org config. OrgThemeImageId is null.");

		// The config is loaded once, before any write. All five comparisons therefore see the
		// values as they were on entry.
		final OrgDashboardSettings orgConfig = loadOrgConfig(orgId);

		// Each slot is checked on its own rather than with else-if, because one image can fill
		// several slots. Every slot that matches is cleared.
		if (ObjectUtils.isEqual((Object) orgConfig.getFavIconId(), (Object) orgThemeImageId)) {
			saveSetting("favIconId", null, orgId);
		}

		if (ObjectUtils.isEqual((Object) orgConfig.getLoginLogoId(), (Object) orgThemeImageId)) {
			saveSetting("loginLogoId", null, orgId);
		}

		if (ObjectUtils.isEqual((Object) orgConfig.getServiceLogoId(), (Object) orgThemeImageId)) {
			saveSetting("serviceLogoId", null, orgId);
		}

		if (ObjectUtils.isEqual((Object) orgConfig.getSecSignAppLogoId(), (Object) orgThemeImageId)) {
			saveSetting("secSignAppLogoId", null, orgId);
		}

		if (ObjectUtils.isEqual((Object) orgConfig.getExtSigLogoId(), (Object) orgThemeImageId)) {
			saveSetting("extSigLogoId", null, orgId);
		}
	}

	/**
	 * Updates an image reference in dashboard config
	 *
	 * @param imageId
	 *            The ID of the orgThemeImage that is used.
	 * @param imageType
	 *            The type the image is used.
	 * @param orgId
	 *            The ID of the organization the dashboard config is of
	 * @throws ServiceException
	 *             Thrown if the image type is not valid or the setting cannot
	 *             be persisted
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the setting
	 */
	final void updateImage(@NotNull Long imageId, @NotNull String imageType, @NotNull Long orgId)
			throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgId, "Cannot update image in org config. OrgId is null.");
		Objects.requireNonNull(imageId, "Cannot update image in org config. OrgThemeImageId is null.");
		Objects.requireNonNull(imageType, "Cannot update image in org config. Image type is null.");

		// The type is validated before anything is written. The final else below is reached only
		// if isValidImageType accepts a type that this chain does not handle.
		if (!OrgThemeImageService.isValidImageType(imageType)) {
			throw new ServiceException(
					"Cannot update image in org config. The given type '" + imageType + "' is not valid.");
		}

		// the type given is a service logo
		if (imageType.equalsIgnoreCase("servicelogo")) {

			// Setting a logo also resets its alignment: 3 for the service logo, 1 for the login
			// and extsig logos. resetImage writes the same values, so change both places together.
			saveSetting("serviceLogoId", imageId, orgId);
			saveSetting("serviceLogoAlignm", Long.valueOf(3L), orgId);

		}
		// the type given is a secsign app logo
		else if (imageType.equalsIgnoreCase("secsignapplogo")) {

			// The secsignapplogo and favicon branches write no alignment setting.
			saveSetting("secSignAppLogoId", imageId, orgId);
		}
		// the type given is a login logo
		else if (imageType.equalsIgnoreCase("loginlogo")) {

			saveSetting("loginLogoId", imageId, orgId);
			saveSetting("loginLogoAlignm", Long.valueOf(1L), orgId);

		}
		// the type given is a extsig logo
		else if (imageType.equalsIgnoreCase("extsiglogo")) {

			saveSetting("extSigLogoId", imageId, orgId);
			saveSetting("extSigLogoAlignm", Long.valueOf(1L), orgId);

		} else if (imageType.equalsIgnoreCase("favicon")) {

			saveSetting("favIconId", imageId, orgId);

			// somehow the type is not implemented
		} else {

			throw new ServiceException(
					"Cannot update image in dashboard config. The given type '" + imageType + "' is not implemented.");
		}
	}

	/**
	 * Updates the service name the dashboard config
	 * 
	 * @param serviceNameId
	 *            The ID of the serviceName that is used
	 * @param orgId
	 *            The ID of the organization the dashboard config is of
	 * @throws ServiceException
	 *             Thrown in case of a problem while persisting the setting
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the setting
	 */
	final void updateServiceName(@NotNull Long serviceNameId, @NotNull Long orgId)
			throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgId, "Cannot update service name in org config. OrgId is null.");
		Objects.requireNonNull(serviceNameId, "Cannot update service name in org config. TextId is null.");

		saveSetting("serviceNameId", serviceNameId, orgId);
	}

	/**
	 * Updates the entity name the dashboard config
	 *
	 * @param userEntityNameId
	 *            The ID of the userEntityName that is used
	 * @param orgId
	 *            The ID of the organization the dashboard config is of
	 *
	 * @throws ServiceException
	 *             Thrown in case of a problem while persisting the setting
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the setting
	 */
	final void updateUserEntityName(@NotNull Long userEntityNameId, @NotNull Long orgId) throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgId, "Cannot update user entity name in org config. OrgId is null.");
		Objects.requireNonNull(userEntityNameId, "Cannot update name entity name in org config. TextId is null.");

		saveSetting("userEntityNameId", userEntityNameId, orgId);
	}

	/**
	 * Updates dashboard config
	 * 
	 * @param settings
	 *            The dashboard settings to persist. Unknown names are skipped.
	 * @param orgId
	 *            The organization
	 * @throws ServiceException
	 *             Thrown in case of a problem while persisting the settings
	 * @throws SQLException
	 *             Throws a SQLException if something went wrong writing the
	 *             dashboard config to the db
	 * @throws RestException
	 *             Thrown in case of a problem while persisting the settings
	 */
	final void updateDashboardSettings(@NotNull Map<String, Object> settings, @NotNull Long orgId) throws ServiceException, RestException, SQLException {

		Objects.requireNonNull(orgId, "Cannot update org dashboard config. OrgId is null.");
		Objects.requireNonNull(settings, "Cannot update org dashboard config. Dashboard settings map is null.");

		for (Map.Entry<String, Object> tmpSettings : settings.entrySet()) {

			// "baseurl" is skipped without the warning that unknown names get.
			if ("baseurl".equals(tmpSettings.getKey())) {
				continue;
			}

			// Entries are saved one at a time in the map's iteration order. If a save throws, the
			// loop stops and the earlier entries have already been passed to saveSetting.
			if (!OrgDashboardSettings.isKnownSetting(tmpSettings.getKey())) {
				Logger.logWarning("The dashboard setting '" + tmpSettings.getKey() + "' is not a valid name.");
				continue;
			}

			// The value is passed through unchanged, and it may be null.
			saveSetting(tmpSettings.getKey(), tmpSettings.getValue(), orgId);
		}
	}

	/**
	 * Persists a setting using the provided helper providers.
	 *
	 * @param settingName The setting name. Must not be <code>null</code>.
	 * @param settingVal The setting value. May be <code>null</code>.
	 * @param orgId The organization ID. Must not be <code>null</code>.
	 *
	 * @return The new or updated setting entry.
	 *
	 * @throws ServiceException Thrown in case of a problem while persisting the setting.
	 */
	private final DashboardConfig saveSetting(@NotNull String settingName, @Nullable Object settingVal, @NotNull Long orgId)
			throws ServiceException, RestException, SQLException {

		// Every dashboard write in this class funnels through updateConfigSetting.
		// DashboardConfig::new supplies a fresh entry whenever the helper has to create one.
		return daoFactory.updateConfigSetting(orgId, OrgInheritConfigName.DASHBOARD_CONFIG, settingName, settingVal, dashboardConfigDao(),
				DashboardConfig::new, connection);
	}

	/**
	 * Constructs a default dashboard configuration for the given organization.
	 *
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @return The settings containing only the default values as
	 *         entries.
	 */
	@NotNull
	public static OrgDashboardSettings createDefaultConfig(@NotNull Long orgId) {

		// The defaults come from the server config of the current request. This static method
		// therefore needs a RequestContext to be available.
		final ServerConfig ctx = RequestContext.current().getServerConfig();

		final List<DashboardConfig> retVal = new ArrayList<>();

		// Only defaultLang, defaultRegion and serviceName get defaults, each tagged with the org
		// ID. Any other setting is absent until it is stored.
		DashboardConfig tmpConfigEntry = new DashboardConfig();
		tmpConfigEntry.setOrgId(orgId);
		tmpConfigEntry.setName("defaultLang");
		tmpConfigEntry.setValue(ctx.getLanguage());
		retVal.add(tmpConfigEntry);

		tmpConfigEntry = new DashboardConfig();
		tmpConfigEntry.setOrgId(orgId);
		tmpConfigEntry.setName("defaultRegion");
		tmpConfigEntry.setValue(ctx.getRegion());
		retVal.add(tmpConfigEntry);

		tmpConfigEntry = new DashboardConfig();
		tmpConfigEntry.setOrgId(orgId);
		tmpConfigEntry.setName("serviceName");
		tmpConfigEntry.setValue(ctx.getServiceName());
		retVal.add(tmpConfigEntry);

		return new OrgDashboardSettings(retVal, orgId);
	}

	/**
	 * Collects the entries of a dashboard configuration for the given organization.
	 *
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @return The default settings for the given organization, overlaid with the org entries stored in the database.
	 *
	 * @throws SQLException
	 *             Thrown in case of a problem while loading the configuration.
	 */

	public OrgDashboardSettings getOrgConfig(@NotNull Long orgId) throws SQLException {

		// The defaults are built first and the database rows are laid over them. For example, a
		// stored defaultLang replaces the server language, while defaultRegion keeps the server
		// value if no row holds it.
		final OrgDashboardSettings retVal = createDefaultConfig(orgId);

		final DashboardConfig searchPatternOrgEntries = new DashboardConfig();
		searchPatternOrgEntries.setOrgId(orgId);
		final List<DashboardConfig> dbEntries = dashboardConfigDao().find(searchPatternOrgEntries, connection);

		retVal.putAllSettings(dbEntries);

		return retVal;
	}

	/**
	 * Deletes all dashboard settings of the given organization.
	 *
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 * @return The number of deleted dashboard entries.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a problem while deleting the entries.
	 */
	final long countDashboardConfigs(@NotNull Long orgId) throws ServiceException, SQLException {

		final DashboardConfig searchPatternOrgEntries = new DashboardConfig();
		searchPatternOrgEntries.setOrgId(orgId);
		// This deletes every dashboard row matched by org ID and returns how many were removed.
		return dashboardConfigDao().delete(searchPatternOrgEntries, connection);
	}

	/**
	 * Sets the service name of the login area
	 *
	 * @param txtID
	 *            The ID of the text to set as the service name
	 * @param orgID
	 *            The ID of the parent organisation of the service name
	 * @throws ServiceException
	 *             In case something went wrong persisting the entry
	 */
	public void resetServiceName(@NotNull Long txtID, @NotNull Long orgID) throws ServiceException {

		// This writes through saveSettingEntry with the flag set to true, as all the reset methods
		// do, rather than through saveSetting.
		daoFactory.saveSettingEntry("serviceNameId", txtID, orgID,
				dashboardConfigDao(), DashboardConfig::new, true, connection);
	}

	/**
	 * Sets the entity name of the service area
	 *
	 * @param txtID
	 *            The ID of the text to set as the user entity name
	 * @param orgID
	 *            The ID of the parent organisation of the user entity name
	 * @throws ServiceException
	 *             In case something went wrong persisting the entry
	 */
	public void resetUserEntityName(@NotNull Long txtID, @NotNull Long orgID) throws ServiceException {

		daoFactory.saveSettingEntry("userEntityNameId", txtID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
	}

	/**
	 * Sets the logo ID of an image type
	 * @param imageID
	 *            The image id of an orgthemeimage
	 * @param imageType
	 * 			  string representing the image type
	 * @param orgID
	 *            The ID of the organisation the dashboard config is of
	 * @throws ServiceException
	 *             In case something went wrong persisting the entry
	 */
	public void resetImage(@NotNull Long imageID, @NotNull String imageType, @NotNull Long orgID) throws ServiceException {

		// the type given is a service logo
		if (imageType.equalsIgnoreCase("servicelogo")) {
			// There is no null check and no isValidImageType call here. A null type throws
			// NullPointerException at the first equalsIgnoreCase, and an unknown type reaches the
			// final else. The alignment values mirror those in updateImage.
			daoFactory.saveSettingEntry("serviceLogoId", imageID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
			daoFactory.saveSettingEntry("serviceLogoAlignm", Long.valueOf(3L), orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);

		}
		// the type given is a secsign app logo
		else if (imageType.equalsIgnoreCase("secsignapplogo")) {
			daoFactory.saveSettingEntry("secSignAppLogoId", imageID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
		}

		// the type given is a login logo
		else if (imageType.equalsIgnoreCase("loginlogo")) {

			daoFactory.saveSettingEntry("loginLogoId", imageID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
			daoFactory.saveSettingEntry("loginLogoAlignm", Long.valueOf(1L), orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
		}
		// the type given is an extsig logo
		else if (imageType.equalsIgnoreCase("extsiglogo")) {

			daoFactory.saveSettingEntry("extSigLogoId", imageID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
			daoFactory.saveSettingEntry("extSigLogoAlignm", Long.valueOf(1L), orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);

		}
		// the type given is an favicon
		else if (imageType.equalsIgnoreCase("favicon")) {
			daoFactory.saveSettingEntry("favIconId", imageID, orgID, dashboardConfigDao(), DashboardConfig::new, true, connection);
		}
		// somehow the type is not implemented
		else {

			throw new ServiceException(
					"Cannot update image in dashboard config. The given type '" + imageType + "' is not implemented.");
		}
	}
}
