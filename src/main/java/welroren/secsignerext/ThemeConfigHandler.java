/*
 * Serves an organisation's theme over REST. GET builds a map of colours, styles, texts, logos and
 * fonts, adding each part only when the caller holds that part's read data right. POST either
 * stages colours, styles or texts in the theme cache when "insession" is true (a preview), or
 * stores them through the org theme service and then drops that part's cached copy. DELETE resets
 * colours and/or styles and clears their cache entries. Reads of colours, styles and texts look at
 * the cache first, so staged preview values are shown until a stored save or a reset removes them
 * from the cache.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.DashboardConfig;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeText;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeStyle;

/**
 * Request handler for reading, saving and resetting the theme configuration of an organisation.
 *
 */
public class ThemeConfigHandler extends RestRequest {

    /** Color set. */
    protected static final String PERM_READ_COLORS = "welroren.secsignid.rest.custom.v1.Color.getThemeColors";
    /** Style set. */
    protected static final String PERM_READ_STYLES = "welroren.secsignid.rest.custom.v1.Color.getThemeStyles";
    /** Logos */
    protected static final String PERM_READ_LOGOS = "welroren.secsignid.rest.custom.v1.Color.getThemeLogos";
    /** Fonts */
    protected static final String PERM_READ_FONTS = "welroren.secsignid.rest.custom.v1.Color.getThemeFonts";
    /** Write */
    protected static final String PERM_WRITE_COLORS = "welroren.secsignid.rest.custom.v1.Color.updateThemeColors";
    /** Write */
    protected static final String PERM_WRITE_STYLES = "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles";

    /** Texts. */
    protected static final String PERM_READ_TEXTS = "welroren.secsignid.rest.custom.v1.Text.getThemeTexts";
    /** Writes. */
    protected static final String PERM_WRITE_TEXTS = "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts";

    /**
     * Holds the same right ID as PERM_WRITE_COLORS; the colour preview branch of handleUpdate
     * checks this constant, while saveColors and resetColors check PERM_WRITE_COLORS.
     */
    protected static final String PERM_WRITE = "welroren.secsignid.rest.custom.v1.Color.updateThemeColors";

    /**
     * Both services start as null and are filled on first use by the getters below, then reused
     * for the rest of this handler instance.
     */
    private ThemeCacheService themeCache;
    private OrgThemeService themeStore;

    /**
     * Looks the service up through the ServiceLocator on the first call and memoizes it; if the
     * lookup yields null, the next call simply looks it up again.
     */
    protected OrgThemeService getThemeStore() throws RestException {
        if (this.themeStore != null)
            return this.themeStore;
        this.themeStore = ServiceLocator.getInstance().getService(OrgThemeService.class);

        return this.themeStore;
    }

    /**
     * Same lazy lookup as getThemeStore, for the cache that holds preview data between requests.
     */
    private final ThemeCacheService getThemeCache() throws RestException {
        if (this.themeCache != null)
            return this.themeCache;
        this.themeCache = ServiceLocator.getInstance().getService(ThemeCacheService.class);

        return this.themeCache;
    }

    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws RestException {
        // Replaces the whole result with the theme map, so anything put into result earlier is
        // dropped.
        result = buildThemeMap(context, connection);
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws ServiceException, SQLException, RestException {
        revokeRights(ApiMethodNames.themeWriteMethods);
        final Map<String, Object> params = getParameters();
        // Chooses between the preview path, which only writes the cache, and the persist path,
        // which writes the store and clears the cache. The same flag applies to all three sections
        // below.
        final boolean preview = MapUtils.getBoolean(params, "insession");
        final Map<String, String> paramColors = MapUtils.getStringMap(params, "colors");
        // Colours, styles and texts are handled independently and in that order, so one request
        // may carry any combination. If a later section fails its rights check, earlier sections
        // have already been cached or saved.
        if (paramColors != null) {
            if (preview) {
                // Only cache the incoming data
                if (!hasDataRight(PERM_WRITE))
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme color configuration.", 403);
                // Preview colours are merged over the colours already cached, so keys not sent
                // keep their earlier preview value. For example, cached {primary: red, text:
                // black} plus sent {primary: blue} gives {primary: blue, text: black}.
                final Map<String, String> colors = getThemeCache().getColors();
                if (colors != null) {
                    colors.putAll(paramColors);
                    getThemeCache().putTheme("colors", colors);
                } else {
                    getThemeCache().putTheme("colors", paramColors);
                }
            } else {
                // The store is written first and the cached preview is removed afterwards; if
                // saveColors throws, the preview stays in the cache.
                saveColors(paramColors, context, connection);
                getThemeCache().removeTheme("colors");
            }
        }
        final Map<String, Object> paramStyles = MapUtils.getMap(params, new String[]{"styles"});
        if (paramStyles != null) {
            if (preview) {
                // Only cache the incoming data
                if (!hasDataRight(PERM_WRITE_STYLES))
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme style configuration.", 403);
                // Unlike colours, staged styles replace the whole cached styles map instead of
                // being merged into it.
                getThemeCache().putTheme("styles", paramStyles);
            } else {
                saveStyles(paramStyles, context, connection);
                getThemeCache().removeTheme("styles");
            }
        }
        final Map<String, Object> paramTexts = MapUtils.getMap(params, new String[]{"texts"});
        if (paramTexts != null) {
            if (preview) {
                if (!hasDataRight(PERM_WRITE_TEXTS))
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme text configuration.", 403);
                // Staged texts also replace the cached texts map wholesale.
                getThemeCache().putTheme("texts", paramTexts);
            } else {
                saveTexts(paramTexts, context, connection);
                getThemeCache().removeTheme("texts");
            }
        }
    }

    /**
     * Collects all parts of the theme configuration the user is allowed to read.
     *
     * @param context
     */
    private final Map<String, Object> buildThemeMap(final RequestContext context, final Connection connection) throws RestException {
        // Parts the caller may not read are left out of the map rather than causing an error. Each
        // getter checks its own right again, so these checks are what keep a 403 from being
        // thrown.
        revokeRights(ApiMethodNames.themeReadMethods);
        final Map<String, Object> config = new HashMap<>();
        if (hasDataRight(PERM_READ_COLORS)) {
            config.put("colors", getColors(context, connection));
        }
        if (hasDataRight(PERM_READ_STYLES)) {
            config.put("styles", getStyles(context, connection));
        }
        if (hasDataRight(PERM_READ_TEXTS)) {
            config.put("texts", getTexts(context, connection));
        }
        if (hasDataRight(PERM_READ_LOGOS)) {
            config.put("logos", getLogos(context, connection));
        }
        if (hasDataRight(PERM_READ_FONTS)) {
            config.put("fonts", getFonts(context, connection));
        }
        return config;
    }

    protected void saveColors(final Map<String, String> colorsSpec, final RequestContext context, final Connection connection) throws RestException, ServiceException, SQLException {
        // The rights check comes before the null check, so even an empty save needs the write
        // right. The org ID is taken from the request, not from the map.
        if (!hasDataRight(PERM_WRITE_COLORS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme color configuration.", 403);
        if (colorsSpec == null)
            return;
        final Long orgId = getOrgId();
        getThemeStore().saveThemeColors(colorsSpec, orgId);
    }

    protected void saveStyles(final Map<String, Object> stylesSpec, final RequestContext context, final Connection connection) throws RestException, ServiceException, SQLException {
        if (!hasDataRight(PERM_WRITE_STYLES))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme style configuration.", 403);
        if (stylesSpec == null)
            return;
        final Long orgId = getOrgId();
        getThemeStore().saveThemeStyles(stylesSpec, orgId);
    }

    protected void saveTexts(final Map<String, Object> textsSpec, final RequestContext context, final Connection connection) throws ServiceException, SQLException, RestException {
        if (!hasDataRight(PERM_WRITE_TEXTS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the theme text configuration.", 403);
        if (textsSpec == null)
            return;
        final Long orgId = getOrgId();
        getThemeStore().saveThemeTexts(textsSpec, orgId);
    }

    /**
     * Resets only the stored values. Clearing the cached preview is left to the caller, as
     * handleDelete does.
     */
    protected void resetColors(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_WRITE_COLORS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to reset the theme color configuration.", 403);
        getThemeStore().resetThemeColors(getOrgId());
    }

    protected void resetStyles(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_WRITE_STYLES))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to reset the theme style configuration.", 403);
        getThemeStore().resetThemeStyles(getOrgId());
    }

    @Override
    protected void handleDelete(final RequestContext context, final Connection connection) throws RestException, ServiceException, SQLException {
        // Needs at least one theme write right to pass this gate. resetColors and resetStyles then
        // check their own specific right, so holding only the style right still gets a 403 on a
        // colour reset.
        if (!this.hasAnyRight(ApiMethodNames.themeWriteMethods))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to reset theme configuration.", 403);
        if (!this.hasUrlParams())
            throw wrongParameterCount();
        // "Color" and "Style" are checked separately, so both can be reset in one request. If
        // neither is present, the call returns without changing anything.
        if (hasParams(new String[]{"Color"})) {
            resetColors(context, connection);
            getThemeCache().removeTheme("colors");
        }
        if (hasParams(new String[]{"Style"})) {
            resetStyles(context, connection);
            getThemeCache().removeTheme("styles");
        }
    }

    protected Map<String, String> getColors(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_READ_COLORS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of theme color configuration.", 403);
        // Cached preview colours go into the merger before the stored colours, so the result
        // covers keys from both sources.
        final MapMerger<String, String> colors = new MapMerger<>();
        if (getThemeCache().hasTheme("colors")) {
            colors.mergeAll(getThemeCache().getColors());
        }
        // Get stored colors
        colors.mergeAll(OrgThemeService.getOrgTheme(getOrgId()).getColorValues());
        return colors;
    }

    protected Map<String, Object> getStyles(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_READ_STYLES))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of theme styles configuration.", 403);
        // When a styles preview is cached, it is returned as is and stored styles are not read at
        // all.
        if (getThemeCache().hasTheme("styles")) {
            return (Map<String, Object>) getThemeCache().getTheme("styles");
        }
        final Map<String, OrgThemeStyle> styles = OrgThemeService.getOrgTheme(getOrgId()).getStyles();
        // Converts each stored OrgThemeStyle into a plain map under the same style name. The keys
        // come from a map, so toMap cannot hit a duplicate key.
        return styles.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> OrgThemeStyleDao.styleToMap(e.getValue())));
    }

    protected Map<String, Object> getLogos(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_READ_LOGOS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of theme logo configuration.", 403);
        final OrgTheme theme = OrgThemeService.getOrgTheme(getOrgId());
        List<OrgThemeImage> logos = theme.getImageList();

        OrgDashboardSettings settings = theme.getConfig();
        // add a setting per image id
        Collection<OrgThemeImage> logosById = OrgTheme.buildImagesById().values();
        for (OrgThemeImage img : logosById) {
            DashboardConfig cfg = new DashboardConfig();
            cfg.setName(img.getName() + "id");
            cfg.setValue(img.getId());
            settings.putSettingIfAbsent(cfg);
        }
        // Keys the result by image ID as a string. Collectors.toMap throws IllegalStateException
        // if two images in the list share an ID.
        return (Map) logos.stream().collect(Collectors.toMap(e -> e.getId().toString(),  e -> OrgThemeImageService.toMap(e, settings)));
    }

    protected Map<String, Object> getFonts(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_READ_FONTS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of theme fonts configuration.", 403);
        
        final OrgTheme theme = OrgThemeService.getOrgTheme(getOrgId());
        List<OrgThemeFont> fonts = theme.getFontList();

        return OrgThemeFontService.toMaps(fonts);
    }

    protected Map<String, Object> getTexts(final RequestContext context, final Connection connection) throws RestException {
        if (!hasDataRight(PERM_READ_TEXTS))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of theme text configuration.", 403);
        if (getThemeCache().hasTheme("texts")) {
            return (Map<String, Object>) this.getThemeCache().getTheme("texts");
        }
        // Stored texts are regrouped from one entry per text into one map per language. For
        // example, text "title" with German and English gives {de: {title: ...}, en: {title:
        // ...}}.
        final Map<String, OrgThemeText> texts = OrgThemeService.getOrgTheme(getOrgId()).getTexts();
        final Map<String, Object> resultLangMap = new HashMap<>();
        for (final OrgThemeText text : texts.values()) {
            final Set<String> langs = OrgThemeTextService.getLanguageCodes(text);
            for (final String lang : langs) {
                // Put Text entries for a combination language/text into the language map. Form <lang, Map<textName, textAsMap>>
                final Map<String, Object> resultTextMap = (Map<String, Object>) resultLangMap.computeIfAbsent(lang, k -> new HashMap<String, Object>());
                final Map<String, Object> textAsMap = OrgThemeTextService.buildTextMap(text, lang);
                resultTextMap.put(text.getName(), textAsMap);
            }

        }
        return resultLangMap;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Allows every method, since GET, POST and DELETE all have handlers here.
        return ALL_METHODS;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return getPattern("pattern/pattern_custom_logo_font.html");
    }
}
