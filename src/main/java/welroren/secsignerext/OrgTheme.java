/*
 * Holds one organisation's theme (dashboard config, text styles, color variables, texts, images
 * and fonts) and turns it into data URLs, placeholder maps, template variables and translated
 * strings. Each per-org map starts null, and loadCaches fills whichever is null from the theme
 * repository; when a load throws, it falls back to built-in defaults. The reset methods null
 * chosen fields and reload them at once. Encoded image and font strings live in a separate
 * SessionMap that only resetImages clears. The static CSS variables and styles are fixed at class
 * load, while default images and links are filled lazily by reloadDefaults and ensureDefaultTexts,
 * which also write missing logos and texts for the org.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

public class OrgTheme {

	/**
	 * Required at construction. It is the key for every repository load, service call and theme
	 * source lookup made by this instance.
	 */
	@NotNull
		protected final Long orgId;
	
	/**
	 * Null means not loaded yet; loadConfig fills it. When the repository load throws, it gets
	 * OrgDashboardConfigService.createDefaultConfig instead, so readers past loadConfig see a
	 * non-null value. It carries the image, font and text ids that most getters below resolve.
	 */
	protected OrgDashboardSettings config;
	
    /**
     * Keyed by text identifier such as "serviceName" or "linkImprint". If loading throws, it
     * becomes an immutable empty map.
     */
    private Map<String, OrgThemeText> texts;
	/**
	 * Keyed by style name. After loadCaches, every name in defaultStyles is present here, either
	 * copied or merged with its default.
	 */
	private Map<String, OrgThemeStyle> styles;
	/**
	 * Keyed by theme variable name. loadCaches adds an entry for each cssVariables key the org
	 * lacks, so lookups of those keys always find an entry.
	 */
	private Map<String, OrgThemeColor> colors;
	/**
	 * Keyed by font id. If loading throws, it becomes an immutable empty map, and font lookups
	 * then give null.
	 */
	private Map<Long, OrgThemeFont> fonts;
	/**
	 * Keyed by image id. If loading throws, it is replaced by buildImagesById, the default images
	 * numbered from 1.
	 */
	private Map<Long, OrgThemeImage> images;
	
	/**
	 * Holds encoded image and font strings. Org images use their positive image id as key, and
	 * fonts use the negated font id, so font 7 is stored under -7. Default images use a key built
	 * from the slot name's hash, and an uploaded logo uses Long.MIN_VALUE. Only resetImages clears it, so the
	 * other resets keep old encodings.
	 */
	private SessionMap<Long, String> cache;
	/**
	 * Null until setLogoBytes runs; no reset method clears it.
	 */
	private String logoHash;
	
	/**
	 * Default value for every theme variable. Besides hex colors, it holds positions ("center",
	 * "left"), plain sizes and CSS radii. It is shared by all instances, seeds each org's colors
	 * map and is read directly by getCssVariable.
	 */
	private static Map<String, String> cssVariables;
	/**
	 * Shared by all instances. Each style's color is "var(--text-primary)", so text color follows
	 * the org's theme variable rather than a fixed value.
	 */
	private static Map<String, OrgThemeStyle> defaultStyles;
	/**
	 * Static, so it is shared by every OrgTheme of every org. The first loadDefaultImages call
	 * builds it from that caller's theme source, and later calls return early.
	 */
	private static Map<String, OrgThemeImage> defaultImages;
	/**
	 * Static and built once by the first ensureDefaultTexts call, from that caller's getLinksFor
	 * results. getTemplateVariables reads it without a null check.
	 */
	private static Map<String, LinkEntry> defaultLinks;
	
	static {
		 // Values are plain strings. Wrapping the map as unmodifiable keeps callers of
		 // getCssVariables from changing the shared defaults.
		 Map<String, String> vars = new HashMap<String, String>();
         vars.put("--logo-position", "center");
         vars.put("--logo-login-position", "left");
         vars.put("--email-fontcolor", "#15181E");
         vars.put("--email-fontsize", "12");
         vars.put("--email-alignment", "left");
         vars.put("--email-link-fontcolor", "#2A70E9");
         vars.put("--email-summary-fontsize", "12");
         vars.put("--email-summary-fontcolor", "#15181E");
         vars.put("--email-summary-alignment", "left");
         vars.put("--email-footer-fontsize", "16");
         vars.put("--email-footer-fontcolor", "#15181E");
         vars.put("--email-footer-alignment", "left");
         vars.put("--email-summary-bg", "#E8EFFD");
         vars.put("--email-bg", "#FFFFFF");
         vars.put("--border", "#D4DAE3");
         vars.put("--border-radius", "6px");
         vars.put("--primary", "#2A70E9");
         vars.put("--primary-50", "#EFF7FF");
         vars.put("--primary-100", "#DBECFE");
         vars.put("--primary-200", "#C0DEFD");
         vars.put("--secondary", "#10093D");
         vars.put("--neutral-0", "#FFFFFF");
         vars.put("--neutral-50", "#F0F2F5");
         vars.put("--neutral-100", "#E1E4EA");
         vars.put("--neutral-200", "#C2C9D6");
         vars.put("--neutral-300", "#A4AEC1");
         vars.put("--neutral-400", "#8693AC");
         vars.put("--neutral-500", "#677898");
         vars.put("--neutral-600", "#536079");
         vars.put("--neutral-700", "#3E485B");
         vars.put("--neutral-800", "#29303D");
         vars.put("--neutral-900", "#15181E");
         vars.put("--text-primary", "#15181E");
         vars.put("--text-secondary", "#FFFFFF");
         vars.put("--text-grey", "#536079");
         vars.put("--login-bg", "#10093D");
         vars.put("--login-text", "#FFFFFF");
         vars.put("--login-svg-bg", "#2A70E9");
         vars.put("--login-svg-primary", "#FFFFFF");
         vars.put("--login-svg-secondary", "#10093D");
         vars.put("--main-bg", "#FFFFFF");
         vars.put("--main-header", "#2A70E9");
         vars.put("--main-header-border", "#2A70E9");
         vars.put("--main-header-text", "#FFFFFF");
         vars.put("--menu-background", "#FFFFFF");
         vars.put("--menu-text", "#15181E");
         vars.put("--menu-hover-text", "#2A70E9");
         vars.put("--ext-bg", "#FFFFFF");
         vars.put("--ext-header", "#2A70E9");
         vars.put("--ext-header-border", "#2A70E9");
         vars.put("--ext-header-text", "#FFFFFF");
         vars.put("--error-50", "#FFF0F2");
         vars.put("--error-100", "#FFDDE1");
         vars.put("--error-200", "#FFC0C7");
         vars.put("--error-300", "#FF94A1");
         vars.put("--error-400", "#FF576B");
         vars.put("--error-500", "#FF233D");
         vars.put("--error-600", "#FF001E");
         vars.put("--error-700", "#D70019");
         vars.put("--error-800", "#B10317");
         vars.put("--error-900", "#920A1A");
         vars.put("--error-950", "#500009");
         vars.put("--success-50", "#E9FDE8");
         vars.put("--success-100", "#D1F9CE");
         vars.put("--success-200", "#A6F3A3");
         vars.put("--success-300", "#70E96D");
         vars.put("--success-400", "#2AD728");
         vars.put("--success-500", "#21C122");
         vars.put("--success-600", "#169A1A");
         vars.put("--success-700", "#16751A");
         vars.put("--success-800", "#175D1B");
         vars.put("--success-900", "#184F1C");
         vars.put("--success-950", "#072C0B");
         vars.put("--warning-50", "#FFF8EB");
         vars.put("--warning-100", "#FFEBC6");
         vars.put("--warning-200", "#FF9C20");
         vars.put("--warning-300", "#FFAF37");
         vars.put("--warning-400", "#FF9C20");
         vars.put("--warning-500", "#F97707");
         vars.put("--warning-600", "#DD5302");
         vars.put("--warning-700", "#B73606");
         vars.put("--warning-800", "#94280C");
         vars.put("--warning-900", "#7A230D");
         vars.put("--warning-950", "#460F02");
         vars.put("--status-50", "#FFFEE7");
         vars.put("--status-100", "#FFFDC1");
         vars.put("--status-200", "#FFF686");
         vars.put("--status-300", "#FFE941");
         vars.put("--status-400", "#FFD80D");
         vars.put("--status-500", "#ffc800");
         vars.put("--status-600", "#D19200");
         vars.put("--status-700", "#A66802");
         vars.put("--status-800", "#89510A");
         vars.put("--status-900", "#74420F");
         vars.put("--status-950", "#442204");
         vars.put("--info-50", "#E9EDFF");
         vars.put("--info-100", "#D7DFFF");
         vars.put("--info-200", "#B7C3FF");
         vars.put("--info-300", "#8C9CFF");
         vars.put("--info-400", "#5F64FF");
         vars.put("--info-500", "#433AFF");
         vars.put("--info-600", "#3718FF");
         vars.put("--info-700", "#300EF4");
         vars.put("--info-800", "#270FC4");
         vars.put("--info-900", "#241699");
         vars.put("--info-950", "#10093D");
         vars.put("--button-icon-stroke", "#15181E");
         vars.put("--button-icon-bg", "transparent");
         vars.put("--button-icon-border", "transparent");
         vars.put("--button-icon-bg-hover", "#E1E4EA");
         vars.put("--button-icon-border-hover", "transparent");
         vars.put("--button-icon-stroke-hover", "#15181E");
         vars.put("--button-link", "#2A70E9");
         vars.put("--button-link-hover", "#1350B9");
         vars.put("--button-primary", "#2A70E9");
         vars.put("--button-primary-border", "#2A70E9");
         vars.put("--button-primary-hover", "#1350B9");
         vars.put("--button-primary-hover-border", "#1350B9");
         vars.put("--button-primary-hover-text", "#FFFFFF");
         vars.put("--button-primary-text", "#FFFFFF");
         vars.put("--button-primary-border-radius", "6px");
         vars.put("--button-secondary", "#E8EBF1");
         vars.put("--button-secondary-border", "#E8EBF1");
         vars.put("--button-secondary-hover", "#D0D6E2");
         vars.put("--button-secondary-hover-border", "#D0D6E2");
         vars.put("--button-secondary-hover-text", "#474B61");
         vars.put("--button-secondary-text", "#474B61");
         vars.put("--button-secondary-border-radius", "6px");
         vars.put("--button-tertiary", "#FFFFFF");
         vars.put("--button-tertiary-border", "#D0D6E2");
         vars.put("--button-tertiary-hover", "#F5F7F9");
         vars.put("--button-tertiary-hover-border", "#D0D6E2");
         vars.put("--button-tertiary-hover-text", "#10093D");
         vars.put("--button-tertiary-text", "#10093D");
         vars.put("--button-tertiary-border-radius", "6px");
         vars.put("--button-login-primary", "#2A70E9");
         vars.put("--button-login-primary-border", "#2A70E9");
         vars.put("--button-login-primary-text", "#FFFFFF");
         vars.put("--button-login-primary-hover", "#D4E2FB");
         vars.put("--button-login-primary-hover-border", "#D4E2FB");
         vars.put("--button-login-primary-hover-text", "#10093D");
         vars.put("--button-login-primary-border-radius", "8px");
         vars.put("--button-login-secondary", "#10093D");
         vars.put("--button-login-secondary-border", "#FFFFFF");
         vars.put("--button-login-secondary-text", "#FFFFFF");
         vars.put("--button-login-secondary-hover", "#D4E2FB");
         vars.put("--button-login-secondary-hover-border", "#D4E2FB");
         vars.put("--button-login-secondary-hover-text", "#10093D");
         vars.put("--button-login-secondary-border-radius", "8px");
         vars.put("--button-signature", "#10093D");
         vars.put("--button-signature-text", "#FFFFFF");
         vars.put("--button-signature-border", "#10093D");
         cssVariables = Collections.unmodifiableMap(vars);
         
         // Sizes step down from 1.625rem for H1 to 0.625rem for Body XS. The map is wrapped
         // unmodifiable for the same reason as cssVariables.
         Map<String, OrgThemeStyle> styles = new HashMap<String, OrgThemeStyle>();
         styles.put("H1", OrgThemeStyleDao.createStyle("H1", "var(--text-primary)", "1.625rem", "700"));
         styles.put("H2", OrgThemeStyleDao.createStyle("H2", "var(--text-primary)", "1.375rem", "700"));
         styles.put("H3", OrgThemeStyleDao.createStyle("H3", "var(--text-primary)", "1.25rem", "600"));
         styles.put("H4", OrgThemeStyleDao.createStyle("H4", "var(--text-primary)", "1.125rem", "600"));
         styles.put("Body XL", OrgThemeStyleDao.createStyle("Body XL", "var(--text-primary)", "1.125rem", "500")); 
         styles.put("Body L", OrgThemeStyleDao.createStyle("Body L", "var(--text-primary)", "1rem", "400")); 
         styles.put("Body M", OrgThemeStyleDao.createStyle("Body M", "var(--text-primary)", "0.813rem", "400")); 
         styles.put("Body S", OrgThemeStyleDao.createStyle("Body S", "var(--text-primary)", "0.75rem", "400")); 
         styles.put("Body XS", OrgThemeStyleDao.createStyle("Body XS", "var(--text-primary)", "0.625rem", "300")); 
         defaultStyles = Collections.unmodifiableMap(styles);
	}
	
	/**
	 * Returns the shared unmodifiable map itself, not an org-specific view.
	 */
	public static Map<String, String> getCssVariables() {
		return cssVariables;
	}

	public static Map<String, OrgThemeStyle> getDefaultStyles() {
		return defaultStyles;
	}
	
	/**
	 * Lazy loaded.
	 */
	public static Map<String, OrgThemeImage> getDefaultImages() {
		// Null until loadDefaultImages has run, which happens through reloadDefaults.
		return defaultImages;
	}
	
	/**
	 * Gives each default image slot a sequential id starting at 1, in defaultImages' insertion
	 * order. That order is servicelogo, secsignapplogo, loginlogo, extsiglogo, emaillogo, then
	 * favicon, because re-putting a key in a LinkedHashMap keeps its first position. With all six
	 * slots present, servicelogo gets id 1 and favicon id 6. Only name and data are copied into
	 * fresh objects. loadCaches uses this result when the repository image load throws.
	 */
	public static Map<Long, OrgThemeImage> buildImagesById() {
		Long id = 1L;
		Map<Long, OrgThemeImage> imagesById = new HashMap<Long, OrgThemeImage>();
		
		for(Entry<String, OrgThemeImage> entry : getDefaultImages().entrySet()) {
			OrgThemeImage img = new OrgThemeImage();
			img.setId(id++);
			img.setName(entry.getKey());
			img.setData(entry.getValue().getData());
			imagesById.put(img.getId(), img);
		}
		
		return imagesById;
	}
	
	/**
	 * Loads nothing here; the first getter that calls loadCaches or loadConfig triggers the
	 * repository reads. A null orgId fails fast with a NullPointerException.
	 */
	public OrgTheme(@NotNull Long orgId) {
		this.orgId = Objects.requireNonNull(orgId, "Cannot instantiate new OrgTheme. OrgId is null.");
		this.cache = new SessionMap<Long, String>();
	}
	
	public Long getOrgId() {
		return this.orgId;
	}
	
	/**
	 * loadCaches loads every null map, not only the config, before the config is returned.
	 */
	public OrgDashboardSettings getConfig() {
		loadCaches();
		return this.config;
	}
	
	/**
	 * Returns what AppUrls.getBaseUrlByOrgId gives for this org, not the id as text.
	 */
	public String getOrgIdString() {
		return AppUrls.getBaseUrlByOrgId(orgId);
	}
	
	/**
	 * Returns the org's default language, which getConfiguredValue then uses as the translation
	 * key.
	 */
	public String getConfigKey() {
		loadCaches();
		OrgDashboardSettings config = loadConfig();
		
		return config.getDefaultLang();
	}
	
	public String getConfiguredValue(Connection conn) {
		// The configured service name in the org's default language, falling back to the server
		// config's service name.
		String configKey = getConfigKey();
		return readValue(configKey, conn);
	}
	
	/**
	 * Gives the service name text in the org's default language, or defaultName when the org has
	 * none.
	 */
	public String getConfiguredValue(Connection conn, String defaultName) {
		return getStringFromDb(loadConfig().getServiceNameId(), getConfigKey(), conn, () -> defaultName);
	}
	
	/**
	 * Looks up the service name text for the language pKey. getDefaultValue is used when the
	 * config has no service name id, the translations can't be read, or pKey has no non-blank
	 * value.
	 */
	public String readValue(String pKey, Connection conn) {
		return getStringFromDb(loadConfig().getServiceNameId(), pKey, conn, OrgTheme::getDefaultValue);
	}
	
	/**
	 * Needs RequestContext.current() to be available. It is reached only through the fallback
	 * supplier in readValue.
	 */
	private static String getDefaultValue() {
		return RequestContext.current().getServerConfig().getServiceName();
	}
	
	/**
	 * Each name getter passes the same identifier and message id that ensureDefaultTexts seeds the
	 * text with, so the stored text and the fallback start out with the same value.
	 */
	public String getDashboardName(String lang) {
		return getTextOrDefault("dashboardName", "50011684", lang);
	}
	
	public String getPortalName(String lang) {
		return getTextOrDefault("portalName", "70004824", lang);
	}
	
	public String getSignaturePortalName(String lang) {
		return getTextOrDefault("signaturePortalName", "80000000", lang);
	}
	
	public String getSignaturePortalDashboardName(String lang) {
		return getTextOrDefault("signaturePortalDashboardName", "80000002", lang);
	}

	/**
	 * Example: identifier "portalName", lang "de", stored translations {"en": "Portal"}. The text
	 * exists but has no "de" value, so getValueOrElse calls the supplier and the result is
	 * translate("70004824", "de"). With no stored text at all, translate is called directly.
	 */
	protected String getTextOrDefault(String identifier, String textId, String lang) {
		OrgThemeText text = getText(identifier);
		
		if(text == null) {
			return translate(textId, lang);
		}
		
		return getValueOrElse(text.getTranslations(), lang, () -> { return translate(textId, lang); });
	}

	/**
	 * A null id returns the fallback without touching the database or the caches. Otherwise
	 * translations are read through conn on every call and are not cached. A ServiceException or
	 * SQLException is logged, entries stays null, and the fallback is used.
	 */
	protected String getStringFromDb(Long id, String lang, Connection conn, Supplier<String> func) {
		if(id == null) {
			return func.get();
		}
		
		this.loadCaches();
		
		Map<String, String> entries = null;
		
		try {		
			entries = DaoFactory.getDao(ThemeTextRepository.class).loadTranslations(id, conn);
		} catch(ServiceException | SQLException ex) {
			Logger.logStackTrace(ex);
		}
		
		return getValueOrElse(entries, lang, func);
	}

	/**
	 * Falls back in three cases: the map is null or empty, the language is absent, or
	 * StringUtil.hasText rejects its value. A language present with blank text therefore does not
	 * win over the fallback.
	 */
	protected String getValueOrElse(Map<String, String> entries, String lang, Supplier<String> func) {
		if(MapUtils.isNullOrEmpty(entries)) {
			return func.get();
		}
		
		String value = entries.get(lang);
		
		if(StringUtil.hasText(value)) {
			return value;
		}
		
		return func.get();
	}
	
	/**
	 * Uses the same negated-id cache key as getMainFontUrl and getFontUrlFor for the same font.
	 * Whichever runs first fills the entry, and the others reuse it until resetImages.
	 */
	public String getFontUrl(OrgThemeFont font) {
		if(font == null) {
			return null;
		}
		
		return cache.getOrCompute(-1L * font.getId(), () -> {
			return OrgThemeFontService.toDataUri(font.getFontFile());
		});
	}
	
	/**
	 * Null when the config names no dashboard font, or when that id is not among the loaded fonts.
	 */
	public OrgThemeFont getMainFont() {
		if(loadConfig().getDashboardFontId() == null) {
			return null;
		} else {
			return getFontById(loadConfig().getDashboardFontId());
		}
	}
	
	/**
	 * Null when no dashboard font is configured or the font is not loaded.
	 */
	public byte[] getMainFontBytes() {
		return getFontFileById(loadConfig().getDashboardFontId());
	}
	
	/**
	 * Computes the data URI only on a cache miss. Font changes under the same id keep the old URI
	 * until resetImages clears the cache.
	 */
	public String getMainFontUrl() {
		if(loadConfig().getDashboardFontId() == null) {
			return null;
		}
		
		return cache.getOrCompute(-1L * loadConfig().getDashboardFontId(), () -> {
			byte[] fontBytes = getMainFontBytes();
			return OrgThemeFontService.toDataUri(fontBytes);
		});
	}
	
	/**
	 * Null for a null theme, a theme without a font id, or a font id not among the loaded fonts.
	 */
	public OrgThemeFont getFontFor(EMailTheme emailtheme) {
		if(emailtheme == null) {
			return null;
		}
		
		if(emailtheme.getFontId() == null) {
			return null;
		}
		
		return getFontById(emailtheme.getFontId());
	}
	
	/**
	 * emailTheme must be non-null. A null or unknown font id gives null bytes.
	 */
	public byte[] getFontBytesFor(EMailTheme emailTheme) {
		return getFontFileById(emailTheme.getFontId());
	}
	
	/**
	 * emailtheme must be non-null. The cache key is the negated font id, as for the other font
	 * URLs.
	 */
	public String getFontUrlFor(EMailTheme emailtheme) {
		if(emailtheme.getFontId() == null) {
			return null;
		}
		
		return cache.getOrCompute(-1L * emailtheme.getFontId(), () -> {
			byte[] fontBytes = getFontBytesFor(emailtheme);
			return OrgThemeFontService.toDataUri(fontBytes);
		});
	}
	
	/**
	 * Keys are the image slot names also used by loadDefaultImages and persistDefaultLogos. Nulls
	 * become empty strings so each key always has a string value for placeholders. Each URL getter
	 * falls back to the default image when the org has no id set.
	 */
	public Map<String, String> getLogoDataUrls() {
		Map<String, String> uriMap = new HashMap<String, String>();
		uriMap.put("servicelogo", StringUtil.nullToEmpty(getServiceLogoUrl()));
		uriMap.put("loginlogo", StringUtil.nullToEmpty(getLoginLogoUrl()));
		uriMap.put("extsiglogo", StringUtil.nullToEmpty(getExtSigLogoUrl()));
		uriMap.put("favicon", StringUtil.nullToEmpty(getFaviconUrl()));
		uriMap.put("faviconmimetype", StringUtil.nullToEmpty(getFaviconMimeType()));		
		return uriMap;
	}
	
	/**
	 * Serves the shared default image for a slot the org has not set. The cache key is minus the
	 * absolute hash of the slot name: a hash of 5 would give -5. For Integer.MIN_VALUE both
	 * Math.abs and the subtraction overflow back to Integer.MIN_VALUE, which is still negative. A
	 * zero hash gives key 0.
	 */
	private final String getImageUrlByKey(String key) {
		OrgThemeImage img = getDefaultImages().get(key);
		
		if(img == null || img.getData() == null) {
			return null;
		}
		
		Long cacheKey = new Long(0 - Math.abs(key.hashCode()));
		return cache.getOrCompute(cacheKey, () -> {
			return Base64Util.encode(img.getData());	
		});
	}
	
	/**
	 * Null when the config has no service logo id. An id not among the loaded images yields the
	 * data of a new, empty OrgThemeImage.
	 */
	public byte[] getServiceLogoBytes() {
		return loadImageBytes(loadConfig().getServiceLogoId());
	}
	
	/**
	 * Positive image ids are used directly as cache keys, so an org image never shares a key with
	 * the negated font keys.
	 */
	public String getServiceLogoUrl() {
		if(loadConfig().getServiceLogoId() == null) {
			//fallback
			return getImageUrlByKey("servicelogo");
		}
		
		return cache.getOrCompute(loadConfig().getServiceLogoId(), () -> {
			return Base64Util.encode(getServiceLogoBytes());
		});
	}
	
	/**
	 * With no logo id or an unknown one, the mime type comes from a new, empty OrgThemeImage.
	 */
	public String getServiceLogoMimeType() {
		return MimeTypes.getMimeType(loadImage(loadConfig().getServiceLogoId()).getMimeType());
	}
	
	/**
	 * Same lookup as getServiceLogoBytes, using the ext signature page logo id.
	 */
	public byte[] getExtSigLogoBytes() {
		return loadImageBytes(loadConfig().getExtSigLogoId());
	}
	
	/**
	 * Falls back to the "extsiglogo" default image when the config has no id.
	 */
	public String getExtSigLogoUrl() {
		if(loadConfig().getExtSigLogoId() == null) {
			//fallback
			return getImageUrlByKey("extsiglogo");
		}
		
		return cache.getOrCompute(loadConfig().getExtSigLogoId(), () -> {
			return Base64Util.encode(getExtSigLogoBytes());
		});
	}
	
	/**
	 * Same lookup as getServiceLogoBytes, using the login logo id.
	 */
	public byte[] getLoginLogoBytes() {
		return loadImageBytes(loadConfig().getLoginLogoId());
	}
	
	/**
	 * Falls back to the "loginlogo" default image when the config has no id.
	 */
	public String getLoginLogoUrl() {
		if(loadConfig().getLoginLogoId() == null) {
			//fallback
			return getImageUrlByKey("loginlogo");
		}
		
		return cache.getOrCompute(loadConfig().getLoginLogoId(), () -> {
			return Base64Util.encode(getLoginLogoBytes());
		});
	}
	
	/**
	 * Reads the mime type of the config's login logo image, not of an EMailTheme's logo.
	 */
	public String getEmailLogoMimeType() {
		return MimeTypes.getMimeType(loadImage(loadConfig().getLoginLogoId()).getMimeType());
	}
	
	/**
	 * Null when the config has no favicon id.
	 */
	public byte[] getFaviconBytes() {
		return loadImageBytes(loadConfig().getFavIconId());
	}
	
	/**
	 * Falls back to the "favicon" default image when the config has no id.
	 */
	public String getFaviconUrl() {
		if(loadConfig().getFavIconId() == null) {
			//fallback
			return getImageUrlByKey("favicon");
		}
		
		return cache.getOrCompute(loadConfig().getFavIconId(), () -> {
			return Base64Util.encode(getFaviconBytes());
		});
	}
	
	/**
	 * Null until setLogoBytes stores an encoding. resetImages removes it again.
	 */
	public String getUploadedLogoUrl() {
		return cache.lookup(Long.MIN_VALUE).orElse(null);
	}
	
	/**
	 * Stored under cache key Long.MIN_VALUE, which getUploadedLogoUrl reads back. logoHash receives the MIME
	 * type detected from the bytes.
	 */
	public void setLogoBytes(byte[] logoBytes) {
		cache.put(Long.MIN_VALUE, Base64Util.encode(logoBytes));
		this.logoHash = MimeTypeResolver.detectMimeType(logoBytes);
	}
	
	public String getLogoHash() {
		return this.logoHash;
	}
	
	/**
	 * theme must be non-null. A null logo id gives null bytes.
	 */
	public byte[] getEmailLogoBytes(EMailTheme theme) {
		return loadImageBytes(theme.getLogoId());
	}
	
	public String getEmailLogoUrl(EMailTheme theme) {
		// The "emaillogo" default is, in both loadDefaultImages branches, the same image object as
		// the service logo.
		if(theme.getLogoId() == null) {
			//fallback
			return getImageUrlByKey("emaillogo");
		}
		
		return cache.getOrCompute(theme.getLogoId(), () -> {
			return Base64Util.encode(getEmailLogoBytes(theme));
		});
	}
	
	/**
	 * An id that is not among the loaded images gives the name of a new, empty OrgThemeImage.
	 */
	public String getEmailLogoName(EMailTheme theme) {
		if(theme.getLogoId() == null) {
			return null;
		} else {
			return this.loadImage(theme.getLogoId()).getName();
		}
	}
	
	/**
	 * Detects the type from the bytes instead of a stored mime type. When no favicon id is set,
	 * this returns null even though getFaviconUrl still serves the default favicon, so
	 * getLogoDataUrls then pairs a default favicon with an empty mime type.
	 */
	public String getFaviconMimeType() {
		if(loadConfig().getFavIconId() == null) {
			return null;
		}
		
		byte[] favicon = getFaviconBytes();
		String mimeType = MimeTypeResolver.detectMimeType(favicon);
		
		return mimeType;
	}
	
	/**
	 * Gives raw bytes without caching. With no app logo id it uses the default "secsignapplogo"
	 * slot, or null when that slot is absent.
	 */
	public byte[] getAppLogoBytes() {
		if(loadConfig().getSecSignAppLogoId() == null) {
			OrgThemeImage img = getDefaultImages().get("secsignapplogo");
			
			if(img == null) {
				return null;
			}
			
			return img.getData();
		}
		
		return loadImageBytes(loadConfig().getSecSignAppLogoId());
	}
	
	/**
	 * Null id or unknown id: the data of a new, empty OrgThemeImage.
	 */
	private final byte[] loadImageBytes(Long imageId) {
		return findImage(imageId).orElseGet(OrgThemeImage::new).getData();
	}
	
	private final OrgThemeImage loadImage(Long imageId) {
		return findImage(imageId).orElseGet(OrgThemeImage::new);
	}

	/**
	 * A null id returns empty without loading any caches. Otherwise the image maps are loaded
	 * first if needed.
	 */
	private final Optional<OrgThemeImage> findImage(Long imageId) {
		if(imageId == null) {
			return Optional.empty();
		}
		
		return Optional.ofNullable(getImagesById().get(imageId));
	}
	
	/**
	 * Null for a null id or for a font not among the loaded fonts. The id is checked first so that
	 * no cache load happens for a null id.
	 */
	private final byte[] getFontFileById(Long fontId) {
		if(fontId == null) {
			return null;
		}
		
		OrgThemeFont font = getFontById(fontId);
		
		if(font == null) {
			return null;
		}
		
		return font.getFontFile();
	}
	
	/**
	 * Includes an entry for every cssVariables key, because loadCaches seeds missing ones with
	 * their defaults.
	 */
	public Map<String, String> getColorValues() {
		loadCaches();
		return OrgThemeColorService.toValueMap(getColorEntities().values());
	}
	
	/**
	 * Gives "#000000" when the key is absent or its stored value is null. It is also used for
	 * non-color variables such as logo positions.
	 */
	public String getColor(String key) {
		Map<String, OrgThemeColor> colors = getColorEntities();
		
		if(colors.containsKey(key)) {
			return StringUtil.defaultIfNull(colors.get(key).getValue(), "#000000");
		}
		
		return "#000000";
	}
	
	/**
	 * Reads the static defaults only, so org overrides stored in colors are ignored. getColor
	 * reads the org value instead.
	 */
	public String getCssVariable(String key) {
		return cssVariables.get(key);
	}

	/**
	 * The dashboard logo position is kept as the theme variable "--logo-position" (default
	 * "center"); a stored org value wins over the default.
	 */
	public String getLogoPosition() {
		return getColor("--logo-position");
	}

	/**
	 * The login page logo position, theme variable "--logo-login-position" (default "left").
	 */
	public String getLogoLoginPosition() {
		return getColor("--logo-login-position");
	}

	/**
	 * The theme's values as "%key%" placeholders: the org config, the logo data URLs and the
	 * color variables.
	 */
	public Map<String, Object> getPlaceholders() {
		// Later putAll calls overwrite earlier ones on equal keys, so color values win over logo
		// URLs, which win over config entries. getConfig also loads all caches before the other
		// two sources are read.
		Map<String, Object> placeholders = new LinkedHashMap<String, Object>();
		placeholders.putAll(MapUtils.toPlaceholders(getConfig().toMap()));
		placeholders.putAll(MapUtils.toPlaceholders(getLogoDataUrls()));
		placeholders.putAll(MapUtils.toPlaceholders(getColorValues()));
		return placeholders;
	}
	
	

	/**
	 * Returns the internal map itself, so callers see later changes and no copy is made.
	 */
	public Map<String, OrgThemeStyle> getStyles() {
		loadCaches();
		return styles;
	}

	/**
	 * Returns the internal map. After a failed load it is an immutable empty map.
	 */
	public Map<String, OrgThemeText> getTexts() {
		this.loadCaches();
		return this.texts;
	}
	
	private final Map<Long, OrgThemeFont> getFontsById() {
		loadCaches();
		return this.fonts;
	}

	private final Map<String, OrgThemeColor> getColorEntities() {
		loadCaches();
		return this.colors;
	}

	private final Map<Long, OrgThemeImage> getImagesById() {
		this.loadCaches();
		return this.images;
	}
	
	private final OrgThemeText getText(String identifier) {
		Map<String, OrgThemeText> texts = getTexts();
		return texts.get(identifier);
	}
	
	private final OrgThemeFont getFontById(Long fontId) {
		Map<Long, OrgThemeFont> fonts = getFontsById();
		return fonts.get(fontId);
	}
	
	/**
	 * A null varargs array gives an immutable empty map. Every identifier gets an entry, even one
	 * with no stored text, and its value is whatever OrgThemeTextService.getTextValue returns for
	 * a null text. Repeated identifiers collapse into one entry.
	 */
	public Map<String, String> getTextValues(String lang, String ...identifiers) {
		if(identifiers == null) {
			return Collections.emptyMap();
		}
		
		this.loadCaches();
		Map<String, String> valueMap = new HashMap<String, String>();
		
		for(String identifier : identifiers) {
			OrgThemeText texts = getText(identifier);
			String value = OrgThemeTextService.getTextValue(texts, lang);
			valueMap.put(identifier, value);
		}
		
		return valueMap;
	}
	
	/**
	 * Requires ensureDefaultTexts to have built defaultLinks. Each link yields two keys; for
	 * example, "linkImprint" gives "linkImprint" (its link for lang) and "linkImprintLabel" (its
	 * translation). Org texts with a position id are added afterwards, so their labels replace
	 * default entries with the same keys.
	 */
	public Map<String, Object> getTemplateVariables(String lang) {
		this.loadCaches();
		Map<String, Object> variables = new HashMap<String, Object>();
		
		for(Entry<String, LinkEntry> entry : defaultLinks.entrySet()) {
			variables.put(entry.getKey(), entry.getValue().getLinks().get(lang));
			variables.put(entry.getKey() + "Label", entry.getValue().getTranslations().get(lang));
		}
		
		for(OrgThemeText text : getTexts().values()) {
			if(text.getPositionId() == null) {
				continue;
			}
			
			variables.putAll(OrgThemeTextService.buildLabelMap(text, lang));
		}
		
		return variables;
	}
	
	/**
	 * Keeps only texts with a position id, in the iteration order of the texts map.
	 */
	public List<Map<String, Object>> getTextList(String lang) {
		this.loadCaches();
		
		return getTexts()
				.values()
				.stream()
				.filter(x -> Objects.nonNull(x.getPositionId()))
				.map(x -> { return OrgThemeTextService.buildTextMap(x, lang); })
				.collect(Collectors.toList());
	}

	/**
	 * Returns a copy, so changes to the list don't touch the cached map.
	 */
	public List<OrgThemeImage> getImageList() {
		this.loadCaches();
		
		return new ArrayList<OrgThemeImage>(getImagesById().values());
	}
	
	/**
	 * Returns a copy, so changes to the list don't touch the cached map.
	 */
	public List<OrgThemeFont> getFontList() {
		this.loadCaches();
		
		return new ArrayList<OrgThemeFont>(getFontsById().values());
	}
	
	/**
	 * Clears and reloads every repository-backed field. The cache of encoded images and fonts, and
	 * logoHash, are kept, so previously encoded URLs survive.
	 */
	public synchronized void reset() {
		this.config = null;
		this.styles = null;
		this.colors = null;
		this.texts = null;
		this.images = null;
		this.fonts = null;		
		
		this.loadCaches();
	}
	
	/**
	 * Only the config is reloaded. Cached logo encodings under unchanged ids stay as they were.
	 */
	public synchronized void resetConfig() {
		this.config = null;
		this.loadCaches();
	}
	
	/**
	 * Only the colors map is reloaded from the repository.
	 */
	public synchronized void resetColors() {
		this.colors = null;
		this.loadCaches();
	}
	
	/**
	 * Only the styles map is reloaded from the repository.
	 */
	public synchronized void resetStyles() {
		this.styles = null;
		this.loadCaches();
	}
	
	public synchronized void resetTexts() {
		// The config is cleared too, because it carries text ids such as the service name id.
		this.config = null;
		this.texts = null;
		this.loadCaches();
	}
	
	public synchronized void resetImages() {
		// The only method that empties the cache, including the uploaded logo under Long.MIN_VALUE
		// and the encoded fonts. The config is cleared too, because it holds the image ids.
		this.cache.clearAll();
		this.config = null;
		this.images = null;
		this.loadCaches();
	}
	
	public synchronized void resetFonts() {
		// Encoded font URLs stay in the cache, so a font replaced under the same id keeps its old
		// data URI until resetImages.
		this.fonts = null;
		this.loadCaches();
	}
	
	/**
	 * Fields are nulled but not reloaded here. Default images and logos come first and texts
	 * after; the next getter reloads whatever is still null. Unlike the reset methods, this is not
	 * synchronized.
	 */
	public OrgTheme reloadDefaults() throws ServiceException, SQLException, RestException {
		Logger.logInfo("Check all org theme values and load default theme values for orgId '" + this.orgId + "'");
		
		config = null;
		styles = null;
		colors = null;
		texts = null;
		images = null;
		fonts = null;
		
		initDefaults();
		ensureDefaultTexts();
		
		return this;
	}
	
	
	
	private final void initDefaults() throws SQLException, RestException {		
		// Default images must exist before the logos are persisted, because fallbacks and
		// buildImagesById read them.
		loadDefaultImages();
		persistDefaultLogos();
	}

	/**
	 * Reads the org config fresh from OrgDashboardConfigService rather than from this.config. It
	 * does nothing unless that config reports missing defaults.
	 */
	private final void persistDefaultLogos() throws RestException, SQLException {
		OrgDashboardConfigService orgConfigService = ServiceLocator.getInstance().getService(OrgDashboardConfigService.class);
		OrgDashboardSettings dashboardConfig = orgConfigService.getOrgConfig(this.orgId);
		
		if(dashboardConfig.hasMissingDefaults() == false) {
			return;
		}
		
		OrgThemeImageService imgService = ServiceLocator.getInstance().getService(OrgThemeImageService.class);
		CustomLayout theme = this.getThemeSource();
		
		// With a layout, one image from getCustomCss is assigned to all five slots, and then the
		// getAdminMetatags image replaces the favicon. That order lets the dedicated favicon win.
		// These slots are written whether or not they were already set.
		if(!theme.hasNoLayout()) {			
			byte[] logoBytes = null;
			
			try {
				logoBytes = theme.getCustomCss();
			} catch (Exception e) {
				Logger.logStackTrace(e);
			}
			
			if(logoBytes != null) {
				try {
					Long logoId = imgService.forceCreateImage("Custom Logo", null, logoBytes, this.orgId);
					orgConfigService.resetImage(logoId, "servicelogo", orgId);
					orgConfigService.resetImage(logoId, "favicon", orgId);
					orgConfigService.resetImage(logoId, "loginlogo", orgId);
					orgConfigService.resetImage(logoId, "extsiglogo", orgId);
					orgConfigService.resetImage(logoId, "secsignapplogo", orgId);
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
			
			byte[] favIcon = null;
			
			try {
				favIcon = theme.getAdminMetatags();
			} catch (Exception e) {
				Logger.logStackTrace(e);
			}
			
			if(favIcon != null) {
				try {
					Long logoId = imgService.forceCreateImage("Custom FavIcon", null, favIcon, this.orgId);
					orgConfigService.resetImage(logoId, "favicon", orgId);
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
		} else {
			if(dashboardConfig.getServiceLogoId() == null) {
				Logger.logSevere("No dashboard logo set. Try to load and create new org theme image 'Dashboard Logo'.");
				try {
					HttpContent dashboardLogo = WebServer.loadHttpFile("images/secsignlogo_w.png", this.orgId, false);
					if(dashboardLogo != null) {
						Long logoId = imgService.forceCreateImage("Dashboard Logo", null, dashboardLogo.getContent(), this.orgId);
						orgConfigService.resetImage(logoId, "servicelogo", orgId);
					} else {
						Logger.logSevere("Did not find 'images/secsignlogo_w.png'.");
					}
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
			
			if(dashboardConfig.getLoginLogoId() == null) {
				Logger.logSevere("No login logo set. Try to load and create new org theme image 'Login Logo'.");
				try {
					HttpContent loginLogo = WebServer.loadHttpFile("login/img/logo.svg", this.orgId, false);
					if(loginLogo != null) {
						Long logoId = imgService.forceCreateImage("Login Logo", null, loginLogo.getContent(), this.orgId);
						orgConfigService.resetImage(logoId, "loginlogo", orgId);
					} else {
						Logger.logSevere("Did not find 'login/img/logo.svg'.");
					}
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
			
			if(dashboardConfig.getExtSigLogoId() == null) {
				Logger.logSevere("No ext signature page logo set. Try to load and create new org theme image 'Ext Signature Page Logo'.");
				try {
					HttpContent extSigLogo = WebServer.loadHttpFile("images/SecSign-Icon-Logo-white.svg", this.orgId, false);
					if(extSigLogo != null) {
						Long logoId = imgService.forceCreateImage("Ext Signature Page Logo", null, extSigLogo.getContent(), this.orgId);
						orgConfigService.resetImage(logoId, "extsiglogo", orgId);
					} else {
						Logger.logSevere("Did not find 'images/SecSign-Icon-Logo-white.svg'.");
					}
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
	
			if(dashboardConfig.getFavIconId() == null) {
				Logger.logSevere("No favicon set. Try to load and create new org theme image 'Dashboard Favicon'.");
				try {
					HttpContent favicon = WebServer.loadHttpFile("favicon.ico", this.orgId, false);
					if(favicon != null) {
						Long logoId = imgService.forceCreateImage("Dashboard Favicon", null, favicon.getContent(), this.orgId);
						orgConfigService.resetImage(logoId, "favicon", orgId);
					} else {
						Logger.logSevere("Did not find 'favicon.ico'.");
					}
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
			
			if(dashboardConfig.getSecSignAppLogoId() == null) {
				Logger.logSevere("No app logo set. Try to load and create new org theme image 'App Logo'.");
				try {
					HttpContent appLogo = WebServer.loadHttpFile("images/secsign-logo-transparent.png", this.orgId, false);
					if(appLogo != null) {
						Long logoId = imgService.forceCreateImage("App Logo", null, appLogo.getContent(), this.orgId);
						orgConfigService.resetImage(logoId, "secsignapplogo", orgId);
					} else {
						Logger.logSevere("Did not find 'images/secsign-logo-transparent.png'.");
					}
				} catch(Exception e) {
					Logger.logStackTrace(e);
				}
			}
		}
	}

	/**
	 * Runs once for the whole class, because defaultImages is static and checked first.
	 * defaultImages is assigned before it is filled.
	 */
	private final void loadDefaultImages() {
		if(defaultImages != null) {
			return;
		}
		
		defaultImages = new LinkedHashMap<String, OrgThemeImage>();
		
		
		CustomLayout theme = this.getThemeSource();
		
		// With a layout, the service logo object sits under five slot names. The favicon's name is
		// set only when getAdminMetatags succeeds.
		if(!theme.hasNoLayout()) {
			OrgThemeImage servicelogo = new OrgThemeImage();
			servicelogo.setName("servicelogo");
			
			try {
				servicelogo.setData( theme.getCustomCss() );
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
			
			defaultImages.put("servicelogo", servicelogo);
			defaultImages.put("secsignapplogo", servicelogo);
			defaultImages.put("loginlogo", servicelogo);
			defaultImages.put("extsiglogo", servicelogo);
			defaultImages.put("emaillogo", servicelogo);
			
			OrgThemeImage favicon = new OrgThemeImage();
			
			try {
				favicon.setData( theme.getAdminMetatags() );
				favicon.setName("favicon");
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
			
			defaultImages.put("favicon", favicon);
		} else {
			try {
				HttpContent logo = WebServer.loadHttpFile("images/secsignlogo_w.png", this.orgId, false);
				
				if(logo != null) {
					OrgThemeImage servicelogo = new OrgThemeImage();			
					servicelogo.setData(logo.getContent());
					servicelogo.setName("servicelogo");
					defaultImages.put("servicelogo", servicelogo);
					defaultImages.put("secsignapplogo", servicelogo);
					defaultImages.put("loginlogo", servicelogo);
					defaultImages.put("extsiglogo", servicelogo);
					defaultImages.put("emaillogo", servicelogo);
				}
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
	
			try {
				HttpContent logo = WebServer.loadHttpFile("login/img/logo.svg", this.orgId, false);
				
				if(logo != null) {
					OrgThemeImage loginlogo = new OrgThemeImage();
					loginlogo.setData(logo.getContent());
					loginlogo.setName("loginlogo");
					defaultImages.put("loginlogo", loginlogo);
				}
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
	
			try {
				HttpContent logo = WebServer.loadHttpFile("images/SecSign-Icon-Logo-white.svg", this.orgId, false);
				
				if(logo != null) {
					OrgThemeImage extsiglogo = new OrgThemeImage();			
					extsiglogo.setData(logo.getContent());
					extsiglogo.setName("extsiglogo");
					defaultImages.put("extsiglogo", extsiglogo);
				}
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
			
			try {
				HttpContent logo = WebServer.loadHttpFile("images/secsign-logo-transparent.png", this.orgId, false);
				
				if(logo != null) {
					OrgThemeImage secsignapplogo = new OrgThemeImage();
					secsignapplogo.setData(logo.getContent());
					secsignapplogo.setName("secsignapplogo");
					defaultImages.put("secsignapplogo", secsignapplogo);
				}
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
		
			try {
				HttpContent favicon = WebServer.loadHttpFile("favicon.ico", this.orgId, false);
				
				if(favicon != null) {
					OrgThemeImage faviconImg = new OrgThemeImage();
					faviconImg.setData(favicon.getContent());
					faviconImg.setName("favicon");
					defaultImages.put("favicon", faviconImg);
				}
			} catch (IOException e) {
				Logger.logStackTrace(e);
			}
		}
	}
	
	public void ensureDefaultTexts() throws SQLException, ServiceException, RestException {
		
		// Built once for all orgs. The "Ext" entries reuse the same message ids as their plain
		// counterparts.
		if(defaultLinks == null) {
			defaultLinks = new HashMap<>();
			defaultLinks.put("linkImprint", LinkEntry.create(getLinksFor("50010028"), getLinksFor("50010680"), LinkType.FOOTER));
			defaultLinks.put("linkPrivacyPolicy", LinkEntry.create(getLinksFor("50010029"), getLinksFor("50010681"), LinkType.FOOTER));
			defaultLinks.put("linkImprintExt", LinkEntry.create(getLinksFor("50010028"), getLinksFor("50010680"), LinkType.FOOTER));
			defaultLinks.put("linkPrivacyPolicyExt", LinkEntry.create(getLinksFor("50010029"), getLinksFor("50010681"), LinkType.FOOTER));
		}
		
		OrgThemeTextService themeTextService = ServiceLocator.getInstance().getService(OrgThemeTextService.class);
		OrgDashboardConfigService orgConfigService = ServiceLocator.getInstance().getService(OrgDashboardConfigService.class);
		// The text map is read once here. Texts inserted below don't appear in it or in this.texts
		// until resetTexts or reset runs.
		Map<String, OrgThemeText> textMap = themeTextService.getTextMapByOrg(this.orgId);
		
		// If the text exists but the config lacks its id, the existing id is reused, or a new text
		// is inserted when that id is null. this.config is then cleared so the next loadConfig
		// sees the new service name id.
		if(!textMap.containsKey("serviceName")) {
			Long textId = themeTextService.insertText("serviceName", getLinksFor("50011174"), this.orgId);
			orgConfigService.resetServiceName(textId, orgId);
		} else if(loadConfig().getServiceNameId() == null) {
			Long textId = textMap.get("serviceName").getId();
			
			if(textId == null) {
				textId = themeTextService.insertText("serviceName", getLinksFor("50011174"), this.orgId);
			}
			orgConfigService.resetServiceName(textId, orgId);
			this.config = null;
		}
		
		if(!textMap.containsKey("userEntityName")) {
			Long textId = themeTextService.insertText("userEntityName", getLinksFor("59000000"), this.orgId);
			orgConfigService.resetUserEntityName(textId, orgId);
		}
		
		if(!textMap.containsKey("dashboardName")) {		
			themeTextService.insertText("dashboardName", getLinksFor("50011684"), this.orgId);
		}
		
		if(!textMap.containsKey("signaturePortalName")) {		
			themeTextService.insertText("signaturePortalName", getLinksFor("80000000"), this.orgId);
		}
		
		if(!textMap.containsKey("signaturePortalDashboardName")) {		
			themeTextService.insertText("signaturePortalDashboardName", getLinksFor("80000002"), this.orgId);
		}
		
		if(!textMap.containsKey("portalName")) {		
			themeTextService.insertText("portalName", getLinksFor("70004824"), this.orgId);
		}
		
		if(!textMap.containsKey("metaKeywords")) {		
			themeTextService.insertText("metaKeywords", getLinksFor("92000002"), this.orgId);
		}
		
		if(!textMap.containsKey("metaDescription")) {		
			themeTextService.insertText("metaDescription", getLinksFor("92000003"), this.orgId);
		}
		
		// A link text is inserted from defaultLinks only when the org lacks a text with that key,
		// so existing org links are never overwritten.
		for(Entry<String, LinkEntry> entry : defaultLinks.entrySet()) {
			if(!textMap.containsKey(entry.getKey())) {
				LinkEntry link = entry.getValue();
				themeTextService.insertTextFromMap(entry.getKey(), link.getTranslations(), link.getLinks(), link.getPositionId(), this.orgId);
			}
		}
	}
	
	/**
	 * Loads the config first, then each null map. Each load failure is logged and replaced with a
	 * fallback, so no exception escapes. Not synchronized, unlike the reset methods.
	 */
	private final OrgTheme loadCaches() {
		this.loadConfig();
		
		if(styles == null) {
			try {
				styles = ServiceLocator.getInstance().getThemeRepository().loadStyles(this.orgId);
			} catch (Exception e) {
				Logger.logStackTrace(e);
				styles = new HashMap<String, OrgThemeStyle>();
			}
			
			// A missing default style is copied so org edits never change the shared default. An
			// existing one is passed through OrgThemeStyleDao.applyDefaults with its default.
			for(Entry<String, OrgThemeStyle> entry : getDefaultStyles().entrySet()) {
				if(styles.get(entry.getKey()) == null) {
					styles.put(entry.getKey(), OrgThemeStyleDao.copyStyle(entry.getValue()));
				} else {
					styles.put(entry.getKey(), OrgThemeStyleDao.applyDefaults(styles.get(entry.getKey()), entry.getValue()));
				}
			}
		}
		
		if(colors == null) {
			try {
				colors = ServiceLocator.getInstance().getThemeRepository().loadColors(this.orgId);
			} catch (Exception e) {
				Logger.logStackTrace(e);
				colors = new HashMap<String, OrgThemeColor>();
			}
			
			// Seeds only the absent keys, so stored org values keep priority over the defaults.
			for(Entry<String, String> entry : getCssVariables().entrySet()) {
				colors.computeIfAbsent(entry.getKey(), key -> {
					return OrgThemeColorService.createOrgThemeColor(entry.getKey(), entry.getValue());
				});
			}
		}
		
		if(texts == null) {
			try {
				texts = ServiceLocator.getInstance().getThemeRepository().loadTexts(this.orgId);
			} catch (Exception e) {
				Logger.logStackTrace(e);
				texts = Collections.emptyMap();
			}
		}
		
		if(images == null) {
			try {
				images = ServiceLocator.getInstance().getThemeRepository().loadImages(this.orgId);
			} catch (Exception e) {
				Logger.logStackTrace(e);
				images = buildImagesById();
			}
		}
		
		if(fonts == null) {
			try {
				fonts = ServiceLocator.getInstance().getThemeRepository().loadFonts(this.orgId);
			} catch (Exception e) {
				Logger.logStackTrace(e);
				fonts = Collections.emptyMap();
			}
		}
		
		return this;
	}

	/**
	 * Loads the config only once until it is cleared. A failed load is logged, and the default
	 * config created for this org is cached in its place.
	 */
	private final OrgDashboardSettings loadConfig() {
		if(config == null) {
			try {
				config = ServiceLocator.getInstance().getThemeRepository().loadConfig(this.orgId);
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "Org config could not be loaded");
				config = OrgDashboardConfigService.createDefaultConfig(orgId);
			}
		}
		
		return config;
	}
	
	/**
	 * True when the theme source has no custom layout. persistDefaultLogos and loadDefaultImages
	 * choose their branch on the same test.
	 */
	public boolean isDefaultTheme() {
		CustomLayout theme = getThemeSource();
		return theme.hasNoLayout();
	}
	
	public CustomLayout getThemeSource() {
		return OrgThemeService.getCustomLayout(this.orgId);
	}
	
	private final Map<String, String> getLanguageBundle(String lang) {
		CustomLayout theme = getThemeSource();
		return theme.getTranslations(lang);
	}
	
	/**
	 * Called with message ids throughout this document. Without a layout it returns the localized
	 * messages for that id. With a layout, the layout's translations and the localized messages
	 * are combined by MapMerger.merge.
	 */
	@NotNull
	public Map<String, String> getLinksFor(String lang) {
		CustomLayout theme = getThemeSource();
		
		if(theme.hasNoLayout()) {
			return LocalizedMessages.getMessagesById(lang);
		}
		
		return MapMerger.merge(theme.getTranslationsFor(lang), LocalizedMessages.getMessagesById(lang));
	}
	
	/**
	 * A null lang reaches getLocalizedMessage as null, but the layout bundle is looked up for
	 * "en".
	 */
	public String translate(String messageId, String lang) {
		return translate(messageId, null, lang, false);
	}
	
	public String translate(String messageId, Locale currentLocale) {
		// currentLocale must be non-null. Its language tag, for example "de-DE", is used as the
		// language key.
		return translate(messageId, null, currentLocale.toLanguageTag(), false);
	}
	
	public String translate(String messageId,  Map<String, String>variables, String lang, boolean keepFormatting) {
		return LocalizedMessages.getLocalizedMessage(messageId, variables, lang, keepFormatting, getLanguageBundle(StringUtil.defaultIfNull(lang, "en")));
	}
	
	/**
	 * Expands tags in text using the same bundle rule, with "en" used when lang is null.
	 */
	public StringBuilder translateText(CharSequence text, String lang) {
		return LocalizedMessages.expandTags(text, lang, getLanguageBundle(StringUtil.defaultIfNull(lang, "en")));
	}
	
	/**
	 * Describes a default link text: its translations per language, its link per language and the
	 * position id stored with it. All three are required non-null at construction.
	 */
	private static class LinkEntry {
		@NotNull
		Map<String, String> translations;
		
		@NotNull
		Map<String, String> links;
		
		@NotNull
		Integer positionId;
		
		public static LinkEntry create(@NotNull Map<String, String> translations, @NotNull Map<String, String> links, Integer positionId) {
			return new LinkEntry(translations, links, positionId);
		}
		
		public LinkEntry(@NotNull Map<String, String> translations, @NotNull Map<String, String> links, Integer positionId) {
			this.translations = Objects.requireNonNull(translations, "Cannot create link instance. Translations map is null.");
			this.links = Objects.requireNonNull(links, "Cannot create link instance. Links map is null.");
			this.positionId = Objects.requireNonNull(positionId, "Cannot create link instance. Positon ID is null.");
		}

		@NotNull
		public Map<String, String> getTranslations() {
			return translations;
		}

		@NotNull
		public Map<String, String> getLinks() {
			return links;
		}

		@NotNull
		public Integer getPositionId() {
			return positionId;
		}		
	}
}
