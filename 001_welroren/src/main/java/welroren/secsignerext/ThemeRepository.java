package welroren.secsignerext;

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

	@Injected
	private OrgThemeStyleDao styleService;

	@Injected
	private OrgThemeColorService colorService;

	@Injected
	private OrgThemeTextService textService;

	@Injected
	private OrgThemeImageService imageService;

	@Injected
	private OrgThemeFontService fontService;

	@Injected
	private OrgDashboardConfigService configService;

	/** Styles by style name. */
	public Map<String, OrgThemeStyle> loadStyles(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return new LinkedHashMap<>(styleService.getStylesMap(orgId));
	}

	/** Colors by color name. */
	public Map<String, OrgThemeColor> loadColors(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return new LinkedHashMap<>(colorService.getThemeColorsByName(orgId));
	}

	/** Texts with their translations, by text name. */
	public Map<String, OrgThemeText> loadTexts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return new LinkedHashMap<>(textService.findTextMapByOrg(orgId));
	}

	/** Images by image id. */
	public Map<Long, OrgThemeImage> loadImages(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return new LinkedHashMap<>(imageService.getImageMap(orgId));
	}

	/** Fonts by font id. */
	public Map<Long, OrgThemeFont> loadFonts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
		return new LinkedHashMap<>(fontService.getFontMap(orgId));
	}

	/** The dashboard settings: the defaults overlaid with the org's stored settings. */
	public OrgDashboardSettings loadConfig(@NotNull Long orgId) throws SQLException {
		return configService.getOrgConfig(orgId);
	}
}
