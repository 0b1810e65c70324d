package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Loads the parts of an org theme, each through the service of its part and so with the
 * inheritance of a tenant applied. Every map is a new, modifiable copy that the theme may fill with
 * its defaults.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ThemeRepository {

	/** A load through the theme services of a locator. */
	private interface Load<T> {
		T from(ServiceLocator services) throws SQLException, ServiceException, RestException;
	}

	/**
	 * Runs the load with the services of the request's connection. The themes are shared by all
	 * requests and load on first use, also where no connection is registered (the session lookup
	 * before the handler, a thread of its own): there the services work on a pooled connection taken
	 * for this load.
	 */
	private static <T> T load(Load<T> load) throws SQLException, ServiceException, RestException {
		if (ServiceLocator.getInstance().getRegistered(Connection.class) != null) {
			return load.from(ServiceLocator.getInstance());
		}
		RequestContext context = RequestContext.current();
		Connection connection = context.acquireConnection();
		try {
			ServiceLocator services = new ServiceLocator();
			services.register(Connection.class, connection);
			return load.from(services);
		} finally {
			context.release(connection);
		}
	}

	/** Styles by style name. */
	public Map<String, OrgThemeStyle> loadStyles(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> new LinkedHashMap<>(services.getService(OrgThemeStyleDao.class).getStylesMap(orgId)));
	}

	/** Colors by color name. */
	public Map<String, OrgThemeColor> loadColors(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> new LinkedHashMap<>(services.getService(OrgThemeColorService.class).getThemeColorsByName(orgId)));
	}

	/** Texts with their translations, by text name. */
	public Map<String, OrgThemeText> loadTexts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> new LinkedHashMap<>(services.getService(OrgThemeTextService.class).findTextMapByOrg(orgId)));
	}

	/** Images by image id. */
	public Map<Long, OrgThemeImage> loadImages(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> new LinkedHashMap<>(services.getService(OrgThemeImageService.class).getImageMap(orgId)));
	}

	/** Fonts by font id. */
	public Map<Long, OrgThemeFont> loadFonts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> new LinkedHashMap<>(services.getService(OrgThemeFontService.class).getFontMap(orgId)));
	}

	/** The dashboard settings: the defaults overlaid with the org's stored settings. */
	public OrgDashboardSettings loadConfig(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return load(services -> services.getService(OrgDashboardConfigService.class).getOrgConfig(orgId));
	}
}
