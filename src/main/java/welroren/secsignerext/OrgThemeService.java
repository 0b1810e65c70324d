package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Der OrgThemeService dient dem Verwalten von organisationsspezifischen
 * Theme-Konfigurationen. Dazu gehören pro Organisation
 * <ul>
 * <li>Texte, Styles, Farben, Fonts und Bilder</li>
 * <li>die Konfiguration des Dashboards</li>
 * </ul>
 * Der OrgThemeService lädt, speichert und löscht diese Konfigurationen und
 * invalidiert dabei die im Cache gehaltenen Themes.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeService {

  @Injected
  private OrgThemeTextService textDao;

  @Injected
  private OrgThemeStyleDao styleDao;

  @Injected
  private OrgThemeColorService colorDao;

  @Injected
  private OrgThemeFontService fontDao;

  @Injected
  private OrgThemeImageService imageDao;

  @Injected
  private OrgDashboardConfigService configDao;

  // ORGANISATIONSTHEMES
  private static OrgObjectCache<OrgTheme> themeCache = new AbsentFallbackCache<>(OrgTheme::new);

  // CUSTOM-LAYOUTS
  private static OrgObjectCache<CustomLayout> layoutCache = new AbsentFallbackCache<>(CustomLayout::new);

  /**
   * Legt das Custom-Layout der Organisation im Cache an, falls es dort noch
   * fehlt. Ist in der Konfiguration ein Custom-Layout als XML-String
   * hinterlegt, wird dieses geladen.
   * <br>Anschließend werden die Default-Werte des Themes neu geladen.
   *
   * @param orgId ID der Organisation
   * @throws ServiceException
   * @throws SQLException
   * @throws RestException
   */
  public static void reloadCustomLayout(@NotNull Long orgId)
      throws ServiceException, SQLException, RestException {
    // getOrCompute runs this lambda only when no layout is cached for orgId. A layout that is
    // already cached is kept, and the XML is not read again.
    layoutCache.getOrCompute(orgId, (id) -> {
      CustomLayout customLayout = new CustomLayout(orgId);
      // The XML is taken from the configuration of the current request, not looked up by orgId, so
      // this needs an active RequestContext. If the XML is missing or blank, the layout stays as
      // the constructor built it.
      String xmlCustomLayout = RequestContext.current().getServerConfig().getCustomLayoutXml();
      if (StringUtil.hasText(xmlCustomLayout)) {
        customLayout.loadLayout(xmlCustomLayout);
      }
      return customLayout;
    });
    // This runs on every call, including when the layout was already cached and the lambda was
    // skipped.
    getOrgTheme(orgId).reloadDefaults();
  }

  /**
   * Liefert die CustomLayout-BO Instanz der gefragten Organisation aus dem
   * Cache zurück.
   *
   * @param orgId ID der Organisation
   * @return Organisationspezifische Custom-Layout Daten als BO
   */
  @NotNull
  public static CustomLayout getCustomLayout(@NotNull Long orgId) {
    // The explicit null check gives a clear message instead of failing inside the cache.
    Objects.requireNonNull(orgId, "Cannot get custom layout. OrgId is null.");
    return layoutCache.get(orgId);
  }

  /**
   * Liefert die OrgTheme-BO Instanz der gefragten Organisation aus dem
   * Cache zurück.
   *
   * @param orgId ID der Organisation
   * @return Orgnanisationsspezifisches theme als BO
   */
  @NotNull
  public static OrgTheme getOrgTheme(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot get org theme. OrgId is null.");
    // The cache is a static field, so one theme per id is shared by all requests and service
    // instances. It was created with OrgTheme::new as the fallback for absent ids.
    return themeCache.get(orgId);
  }

  /**
   * Proxy-Funktion, die diejenige Konfiguration holt, die das Dashboard
   * für die jeweilige Organisation verändert. Darin enthalten sind:
   * <ul>
   * <li>Dashboard-Logos</li>
   * <li>Benennung des Dienstes</li>
   * <li>Benennung des eigenen Benutzers</li>
   * </ul>
   *
   * @param orgId ID der Organisation
   * @return Konfigurationseinträge als BO
   */
  public static OrgDashboardSettings getThemeConfig(@NotNull Long orgId, Connection connection) {
    // This reads the dashboard settings from the cached theme. getOrgConfig loads them from the
    // DAO instead.
    return getOrgTheme(orgId).getConfig();
  }

  /**
   * Löscht alle Entitäten, die zum Design der Organisationen gehören und dient daher zum
   * Zurücksetzen des Designs.
   *
   * @param orgId ID der Organisation
   * @throws ServiceException
   * @throws SQLException
   */
  public void deleteOrgData(@NotNull Long orgId) throws ServiceException, SQLException {
    // This method never resets the theme cache. Callers that need fresh themes afterwards must
    // invalidate them separately, for example with refreshOrgTheme.
    long amount = configDao.countDashboardConfigs(orgId);
    Logger.info("Deleted " + amount + " DashboardConfig objects from DB");
    amount = styleDao.deleteStylesForOrg(orgId);
    Logger.info("Deleted " + amount + " OrgThemeStyle objects from DB");
    amount = textDao.deleteTextsForOrg(orgId);
    Logger.info("Deleted " + amount + " OrgThemeText objects from DB");
    amount = imageDao.countImages(orgId);
    Logger.info("Deleted " + amount + " OrgThemeImage objects from DB");
    amount = fontDao.countFonts(orgId);
    Logger.info("Deleted " + amount + " OrgThemeFont objects from DB");
    amount = colorDao.deleteOrgThemeColors(orgId);
    Logger.info("Deleted " + amount + " OrgThemeColor objects from DB");
  }

  /**
   * Setzt die im Cache gehaltenen Themes der Organisation und ihrer
   * Mandanten zurück.
   *
   * @param orgId
   */
  public static void refreshOrgTheme(@NotNull Long orgId, Connection connection) {
    // Each id holds its own cached theme, so the org and every tenant of it must be reset. The
    // invalidate methods below use the same loop but reset only one part of the theme.
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).reset();
    }
  }

  /**
   * Invalidiert den Cache zur Theme-Konfiguration
   *
   * @param orgId ID der Organisation
   */
  private final void invalidateConfig(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetConfig();
    }
  }

  /**
   * Invalidiert den Cache zur Theme-Images
   *
   * @param orgId ID der Organisation
   */
  private final void invalidateImages(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetImages();
    }
  }

  /**
   * Invalidiert den Cache zur Theme-Fonts
   *
   * @param orgId
   */
  private final void invalidateFonts(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetFonts();
    }
  }

  /**
   * Invalidiert den Cache zu den Texteinträgen.
   *
   * @param orgId ID der Organisation
   */
  private final void invalidateTexts(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetTexts();
    }
  }

  /**
   * Invalidiert den Cache zum Font- und Farbe-Styling.
   */
  private final void invalidateStyles(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetStyles();
    }
  }

  /**
   * Invalidiert den Cache zu den Theme-Colors
   *
   * @param orgId
   */
  private final void invalidateColors(@NotNull Long orgId) {
    for (Long id : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
      getOrgTheme(id).resetColors();
    }
  }

  // TEXTE
  /**
   * Lädt alle Texte der Organisationskonfiguration.
   *
   * @param orgId ID der Organisation
   * @return Eine Map von Texten, die als ORG-THEME Textelemente gehalten werden.
   */
  public Map<String, OrgThemeText> getThemeTexts(@NotNull Long orgId) {
    try {
      // OrgThemeException must be unchecked, because this method declares no checked exceptions.
      // The other getters and the font, image and config methods wrap DAO failures the same way.
      return textDao.findTextMapByOrg(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme text map for org '" + orgId + "'.", e);
    }
  }

  /**
   * Speichert oder updated alle überreichten Textelemente in Form von
   * Organisationskonfigurationen.
   *
   * @param textnames Namen der Texte, die gespeichert werden sollen
   * @param orgId ID der Organisation
   */
  public void saveThemeTexts(@NotNull Map<String, Object> textnames, @NotNull Long orgId)
      throws ServiceException, SQLException, RestException {
    // These are loaded once, before any write. The presence of a text name in this map decides
    // between update and insert.
    Map<String, OrgThemeText> textMap = getThemeTexts(orgId);
    // Einträge aller Textnamen nach dem inneren Schlüssel gruppieren
    Map<String, List<Map>> texts = new HashMap<>();
    // Each value of textnames is a map whose values are entry maps with "lang", "value", optional
    // "link" and "position". Entries are grouped by that inner key, and the key is then used as
    // the text name. Example: {"a": {"serviceName": {lang=de, value=X}}, "b": {"serviceName":
    // {lang=en, value=Y}}} yields one group "serviceName" with translations {de=X, en=Y}.
    for (String textname : textnames.keySet()) {
      Map textmap = MapUtils.get(textnames, textname);
      for (String lang : (Set<String>) textmap.keySet()) {
        texts.computeIfAbsent(lang, k -> new ArrayList<>()).add(MapUtils.get(textmap, lang));
      }
    }
    // ORG THEME TEXT anlegen oder Updaten
    for (Map.Entry<String, List<Map>> textlangs : texts.entrySet()) {
      // alle einträge validieren...
      for (Map textMap2 : textlangs.getValue()) {
        // All entries of one group are validated before that group is written. Groups handled
        // earlier in the loop are already stored when a later group is rejected with 400.
        try {
          // value und link prüfen
          InputValidator.validateParams(textMap2, "value", "link");
        } catch (ValidationException e) {
          throw new RestException(textlangs.getKey() + ": " + e.getMessage(), 400, e);
        }
      }
      String textname = textlangs.getKey();

      // Collectors.toMap throws IllegalStateException if two entries of a group share the same
      // "lang". It throws NullPointerException if an entry has a null "value".
      Map<String, String> translations =
          textlangs.getValue().stream().collect(Collectors.toMap(s -> MapUtils.get(s, "lang"), s -> MapUtils.get(s, "value")));
      // Entries without a "link" are filtered out, so links may cover fewer languages than
      // translations.
      Map<String, String> links =
          textlangs.getValue().stream().filter(s -> s.get("link") != null).collect(Collectors.toMap(s -> MapUtils.get(s, "lang"), s -> MapUtils.get(s, "link")));
      Integer position = null;
      // Only the first entry's "position" is used. Which entry comes first depends on the
      // iteration order of textnames.
      if (CollectionUtils.isNotEmpty(textlangs.getValue())) {
        position = MapUtils.getInteger(textlangs.getValue().get(0), "position");
      }

      Long primaryId;
      // vorhandenen Text updaten, sonst neu anlegen
      if (textMap.containsKey(textname)) {
        OrgThemeText orgThemeText = textMap.get(textname);
        // An existing text keeps its id and link id, and only its translations, links and position
        // are replaced.
        textDao.updateTextFromMap(textname, orgThemeText.getId(), translations, orgThemeText.getLinkId(), links, position, orgId);
        primaryId = orgThemeText.getId();
      } else {
        primaryId = textDao.saveTextFromMap(textname, translations, links, position, orgId);
      }
      // Dienstname bzw. Benutzer-Entitätsname in der Dashboard-Konfiguration setzen
      if (textname.equals("serviceName")) {
        updateServiceName(primaryId, orgId);
      } else if (textname.equals("userEntityName")) {
        updateUserNameEntity(primaryId, orgId);
      }
    }
    // This is reached only when every group was stored. If an exception occurs earlier, the text
    // cache is not reset.
    invalidateTexts(orgId);
  }

  /**
   * Hilfsfunktion, die die mit der Organisation verknüpften Texteinträge aus
   * der Datenbank entfernt.
   *
   * @param orgId ID der Organisation
   * @return Anzahl der gelöschten Textkonfigurationen
   */
  private final long deleteThemeTexts(@NotNull Long orgId) {
    try {
      return textDao.deleteOrgAndTexts(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot delete the custom theme texts for org '" + orgId + "'.", e);
    }
  }

  /**
   * Löscht die anpassbaren Texte des Themes der Organisation, stellt die
   * Default-Texte sicher und invalidiert den Cache der Texte.
   *
   * @param orgId ID der Organisation
   * @throws ServiceException
   * @throws SQLException
   * @throws RestException
   */
  public void deleteOrgTheme(@NotNull Long orgId) throws ServiceException, SQLException, RestException {
    // The order is: delete the stored texts, ensure the defaults on the cached theme, then reset
    // the text cache of the org and its tenants.
    deleteThemeTexts(orgId);
    getOrgTheme(orgId).ensureDefaultTexts();
    invalidateTexts(orgId);
  }

  // STYLES - Formatierungen von Texten
  /**
   * Lädt alle Styles der Organisation.
   *
   * @param orgId ID der Organisation
   * @return Eine Map der Styles mit dem Stilnamen als Schlüssel
   */
  public Map<String, OrgThemeStyle> getThemeStyles(@NotNull Long orgId) {
    try {
      return styleDao.getStylesMap(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme styles map for org '" + orgId + "'.", e);
    }
  }

  /**
   * Speichert oder Updated die übergebenen Text-Styles.
   *
   * @param styles Styles der Benutzeroberfläche
   * @param orgId ID der Organisation
   */
  public void saveThemeStyles(Map<String, Object> styles, @NotNull Long orgId)
      throws ServiceException, SQLException, RestException {
    // The existence check uses the outer key of styles. insertStyle and updateStyle take the name
    // from the entry's "stylename" field.
    Map<String, OrgThemeStyle> styleMap = getThemeStyles(orgId);
    // speichere oder updated
    for (String stylename : styles.keySet()) {
      Map styleMapValue = MapUtils.get(styles, stylename);
      // A null entry is skipped. The stored style of that name stays unchanged.
      if (styleMapValue == null) {
        continue;
      }
      if (styleMap.containsKey(stylename)) {
        styleDao.updateStyle(styleMapValue, orgId);
      } else {
        styleDao.insertStyle(styleMapValue, orgId);
      }
    }
    invalidateStyles(orgId);
  }

  /**
   * Hilfsfunktion zum Löschen der Styling-Konfigurationen der überreichten
   * Organisation.
   *
   * @param orgId ID der Organisation
   * @return Anzahl der gelöschten Stil-Einträge
   */
  private final long deleteThemeStyles(@NotNull Long orgId) {
    try {
      return styleDao.verifiedDeleteStyles(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot delete the custom theme styles for org '" + orgId + "'.", e);
    }
  }

  /**
   * Führt einen vollständigen Reset am Styling eines Custom-Themes durch.
   * Hierbei werden alle Konfigurationen gelöscht.
   *
   * @param orgId ID der Organisation
   */
  public void resetThemeStyles(@NotNull Long orgId) {
    // verifiedDeleteStyles throws when the number of deleted rows differs from the number of
    // loaded styles. In that case the exception propagates before the cache is reset.
    deleteThemeStyles(orgId);
    invalidateStyles(orgId);
  }

  // FARBEN
  /**
   * Lädt alle Designfarben der Organisation.
   *
   * @param orgId ID der Organisation
   * @return Farben-Map mit dem Farbnamen als Schlüssel
   */
  public Map<String, OrgThemeColor> getThemeColors(@NotNull Long orgId) {
    try {
      return colorDao.getThemeColorsByName(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme colors map for org '" + orgId + "'.", e);
    }
  }

  /**
   * Lädt die Designfarben der Organisation als Map von Farbname auf Farbwert.
   *
   * @param orgId
   * @return
   */
  public Map<String, String> getThemeColorValues(@NotNull Long orgId) {
    try {
      return colorDao.getThemeColorValues(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme colors values map for org '" + orgId + "'.", e);
    }
  }

  /**
   * Speichert oder überschreibt alle Farben aus einer Farben-Map.
   *
   * @param colors Map an Farben, die gespeichert werden sollen
   * @param orgId  ID der Organisation
   */
  public void saveThemeColors(@NotNull Map<String, String> colors, @NotNull Long orgId)
      throws ServiceException, SQLException, RestException {
    // Existing colors are loaded once. Names already present are updated, and all others are
    // inserted.
    Map<String, String> colorMap = getThemeColorValues(orgId);
    // speichere oder updated
    for (Map.Entry<String, String> colorEntry : colors.entrySet()) {
      if (colorMap.containsKey(colorEntry.getKey())) {
        colorDao.updateThemeColor(colorEntry.getKey(), colorEntry.getValue(), orgId);
      } else {
        colorDao.insertThemeColor(colorEntry.getKey(), colorEntry.getValue(), orgId);
      }
    }
    invalidateColors(orgId);
  }

  /**
   * Hilfsfunktion zum Löschen aller Farb-Konfigurationen der überreichten
   * Organisation.
   *
   * @param orgId die OrgId
   * @return Anzahl der gelöschten Farben-Einträge
   */
  private final long deleteThemeColors(@NotNull Long orgId) {
    try {
      return colorDao.deleteThemeColors(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot delete the org theme colors for org '" + orgId + "'.", e);
    }
  }

  /**
   * Führt einen vollständigen Reset am Farben-Styling eines Custom-Themes
   * durch. Hierbei werden alle Konfigurationen gelöscht.
   *
   * @param orgId ID der Organisation
   */
  public void resetThemeColors(@NotNull Long orgId) {
    deleteThemeColors(orgId);
    invalidateColors(orgId);
  }

  // FONTS
  /**
   * Lädt alle Font-Elemente, die einer Organisation zugeordnet sind.
   *
   * @param orgId ID der Organisation
   * @return Fonts nach ID
   */
  public Map<Long, OrgThemeFont> getThemeFonts(@NotNull Long orgId) {
    try {
      return fontDao.getFontMap(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme fonts map for org '" + orgId + "'.", e);
    }
  }

  /**
   * Löscht die Organisationsspezifische Font-Konfiguration und invalidiert
   * den Cache der Fonts.
   *
   * @param fontId zu löschende Font-ID
   * @param orgId ID der Organisation
   */
  public void deleteThemeFont(@NotNull Long fontId, @NotNull Long orgId) {
    try {
      // The cache is reset only after the DAO call succeeds. On failure, the cached fonts are left
      // as they were. Create and update, and the image methods, follow the same order.
      fontDao.deleteFontsForOrg(fontId, orgId);
      invalidateFonts(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot delete the org theme fonts map for org '" + orgId + "'.", e);
    }

  }

  /**
   * Führt einen Update der OrgThemeFont-Instanz durch und invalidiert den
   * Cache der Fonts.
   *
   * @param fontId zu updatende FontID
   * @param font   zu updatendes Font-BO
   * @param orgId ID der Organisation
   */
  public void updateThemeFont(@NotNull Long fontId, @NotNull OrgThemeFont font, @NotNull Long orgId) {
    try {
      fontDao.updateFont(fontId, font, orgId);
      invalidateFonts(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot update the org theme font for org '" + orgId + "'.", e);
    }
  }

  /**
   * Erzeugt einen OrgThemeFont mithilfe von OrgThemeFontService und
   * invalidiert anschließend den Cache der Fonts.
   *
   * @param fileName zum Font
   * @param fileType zum Font
   * @param fontBlob zum Font
   * @param family zugeordnete Font-Family
   * @param orgId ID der Organisation
   * @return ID des erzeugten Fonts
   */
  public Long createThemeFont(@NotNull String fileName, String fileType, byte[] fontBlob,
      String family, @NotNull Long orgId) {
    try {
      Long ret = fontDao.createFont(fileName, fileType, fontBlob, family, orgId);
      invalidateFonts(orgId);
      return ret;
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot create the org theme font for org '" + orgId + "'.", e);
    }
  }

  // IMAGES
  /**
   * Lädt alle Images/Logos der Organisation.
   *
   * @param orgId ID der Organisation
   * @return Bilder nach ID
   */
  public Map<Long, OrgThemeImage> getThemeImages(@NotNull Long orgId) {
    try {
      return imageDao.getImageMap(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot get the org theme logos/images for org '" + orgId + "'.", e);
    }
  }

  /**
   * Erzeugt eine Organisations-spezifische Image-Config und legt diese in
   * der Datenbank an.
   *
   * @param fileName zum Bild
   * @param fileType zum Bild
   * @param fontBlob Bilddaten
   * @param orgId ID der Organisation
   * @return ID des erzeugten Bildes
   */
  public Long createThemeImage(@NotNull String fileName, String fileType, byte[] fontBlob, @NotNull Long orgId) {
    try {
      Long ret = imageDao.createImage(fileName, fileType, fontBlob, orgId);
      invalidateImages(orgId);
      return ret;
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot create the org theme image for org '" + orgId + "'.", e);
    }
  }

  /**
   * Löscht die Organisationsspezifische Image-Konfiguration und
   * invalidiert den Cache der Bilder.
   *
   * @param fontId die ImageId
   * @param orgId ID der Organisation
   */
  public void deleteThemeImage(@NotNull Long fontId, @NotNull Long orgId) {
    try {
      // fontId is the id of the image to delete.
      imageDao.deleteImagesForOrg(fontId, orgId);
      invalidateImages(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot delete the org theme image for org '" + orgId + "'.", e);
    }
  }

  /**
   * Führt einen Update der OrgThemeImage-Instanz durch und invalidiert den
   * Cache der Bilder.
   *
   * @param fontId die ImageId
   * @param font   zu updatende Image
   * @param orgId ID der Organisation
   */
  public void updateThemeImage(@NotNull Long fontId, @NotNull OrgThemeImage font, @NotNull Long orgId) {
    try {
      imageDao.updateImage(fontId, font, orgId);
      invalidateImages(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot update the org theme image for org '" + orgId + "'.", e);
    }
  }

  // LoginPage

  /**
   * Liefert das Theme der Organisation aus dem Cache.
   *
   * @param orgId
   */
  @NotNull
  public OrgTheme getThemeOf(@NotNull Long orgId) {
    return getOrgTheme(orgId);
  }

  @NotNull
  public OrgDashboardSettings getOrgConfig(@NotNull Long orgId) {
    // This loads from the DAO on every call and bypasses the theme cache.
    return configDao.loadOrgConfig(orgId);
  }

  /**
   * Updated das Logo der Organisationskonfiguration. Nach dem Update wird
   * der Cache invalidiert.
   *
   * @param imageId     ID des Logos, das gesetzt werden soll
   * @param with        Typ des Logos
   * @param orgId ID der Organisation
   */
  public void updateOrgConfigImage(@NotNull Long imageId, @NotNull String with, @NotNull Long orgId) {
    try {
      // Only the config part of the cached themes of the org and its tenants is reset. Texts,
      // images and styles stay cached.
      configDao.updateImage(imageId, with, orgId);
      invalidateConfig(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException(
          "Cannot update the org config image for type '" + with + "' and org '" + orgId + "'.", e);
    }
  }

  /**
   * Setzt die Benennung für den Namen des Dienstes neu.
   *
   * @param id       ID des Name-Textelementes
   * @param orgId ID der Organisation
   */
  public void updateServiceName(@NotNull Long id, @NotNull Long orgId) {
    try {
      configDao.updateServiceName(id, orgId);
      invalidateConfig(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot update the org config service name for org '" + orgId + "'.", e);
    }
  }

  /**
   * Setzt die Benennung für den Namen des Benutzers neu.
   *
   * @param id       ID des Entitätselementes
   * @param orgId ID der Organisation
   */
  public void updateUserNameEntity(@NotNull Long id, @NotNull Long orgId) {
    try {
      configDao.updateUserEntityName(id, orgId);
      invalidateConfig(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot update the org config user name entity for org '" + orgId + "'.", e);
    }
  }

  public void updateDashboardConfig(@NotNull Map<String, Object> config, @NotNull Long orgId) {
    try {
      // The config map is passed to the DAO unchanged. This method does not check any keys.
      configDao.updateDashboardSettings(config, orgId);
      invalidateConfig(orgId);
    } catch (ServiceException | SQLException | RestException e) {
      throw new OrgThemeException("Cannot update the org dashboard config for org '" + orgId + "'.", e);
    }
  }

  /**
   * Eigene Exception-Klasse für Fehler der Verwaltung der
   * Organisationstheme-Metadaten.
   *
   */
  static class OrgThemeException extends ConfigServiceException {
    private static final long serialVersionUID = 3818532423657638836L;

    public OrgThemeException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
