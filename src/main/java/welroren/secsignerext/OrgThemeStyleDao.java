package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeStyle;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeStyleDao {
  @Injected
  private Connection connection;

  @Injected
  private OrgConfigInheritance factory;

  /**
   * The cast throws ClassCastException if the repository registered for OrgThemeStyle is not an
   * OrgThemeStyleManager. It is resolved again on every call.
   */
  private static OrgThemeStyleManager getStyleDao() {
    return (OrgThemeStyleManager) OrgConfigInheritance.getRepository(OrgThemeStyle.class);
  }

  /**
   * Holt alle Styles als eine Map heraus, in der der Stilname der
   * Schlüssel und das jeweilige Style-Datenobjekt der Wert ist.
   *
   * @param orgId
   *
   * @return Styles des Custom-Themes
   */
  @NotNull
  final Map<String, OrgThemeStyle> getStylesMap(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
    // The map is keyed by style name. OrgThemeService uses these keys to decide between
    // updateStyle and insertStyle.
    return BaseDao.toMap(getStyles(orgId), OrgThemeStyle::getStyleName);
  }

  /**
   * Lädt die Style-Konfigurationen der Organisation.
   *
   *
   * @return Alle Styles
   */
  @NotNull
  final List<OrgThemeStyle> getStyles(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
    // This loads through the inheritance factory under CUSTOM_THEME_STYLE_CONFIG. loadStyles, by
    // contrast, queries the repository directly with an org filter.
    return factory.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_THEME_STYLE_CONFIG, connection);
  }

  /**
   * Speichert den Style aus der Map in der Datenbank ab.
   *
   *
   * @param style Map, die den einzufügenden Style enthält.
   * @param orgId
   * @throws ServiceException
   */
  final void insertStyle(@NotNull Map<String, Object> style, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
    // The checks run before conversion, so a missing stylename is reported with this message
    // rather than the one from createStyle.
    Objects.requireNonNull(orgId, "Cannot insert theme style from map. OrgId is null.");
    Objects.requireNonNull(style, "Cannot insert theme style from map. Theme style map is null.");
    Objects.requireNonNull(MapUtils.get(style, "stylename"),
        "Cannot insert theme style from map. Style name in map is null.");
    OrgThemeStyle base = styleFromMap(style);
    // The org id is set on the BO in addition to being passed to the factory.
    base.setOrgId(orgId);
    factory.insertConfig(orgId, OrgInheritConfigName.CUSTOM_THEME_STYLE_CONFIG, base, connection);
  }

  /**
   * Überschreibt einen Style-Eintrag durch den übergebenen Style.
   *
   *
   * @param update Map, die die überschreibenden Werte des Styles enthält.
   * @param orgId
   * @throws ServiceException
   */
  final void updateStyle(@NotNull Map<String, Object> update, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
    Objects.requireNonNull(orgId, "Cannot update theme style from map. OrgId is null.");
    Objects.requireNonNull(update, "Cannot update theme style from map. Theme style map is null.");
    String stylename = MapUtils.get(update, "stylename");
    Objects.requireNonNull(stylename, "Cannot update theme style from map. Style name in map is null.");
    OrgThemeStyle updatingStyle = styleFromMap(update);
    // The factory calls back with a request. The search key is built from req.getOrgId(), not from
    // the orgId parameter. The same updatingStyle instance is written on every callback.
    factory.updateConfigWith(orgId, OrgInheritConfigName.CUSTOM_THEME_STYLE_CONFIG,
        req -> {
          // Checked exceptions cannot leave the callback, so they are wrapped in
          // ConfigServiceCauseException.
          try {
            // Erzeuge Key
            OrgThemeStyle search = new OrgThemeStyle();
            search.setOrgId(req.getOrgId());
            search.setStyleName(stylename);
            getStyleDao().updateMatching(updatingStyle, search, connection);
          } catch (DatabaseException | ServiceException | SQLException e) {
            throw new ConfigServiceCauseException("Cannot update org theme text from map: " + e.getMessage(), e);
          }
        }, connection);
  }

  /**
   * Löscht die Styles der Organisation und prüft, dass die Anzahl der
   * gelöschten Einträge der Anzahl der zuvor geladenen Styles entspricht.
   *
   * @param orgId
   * @return Anzahl der gelöschten Einträge
   * @throws ServiceException
   */
  final long verifiedDeleteStyles(@NotNull Long orgId) throws ServiceException, SQLException, RestException {
    // The styles are loaded before deleting, so the comparison is against the state just before
    // the delete.
    List<OrgThemeStyle> existing = getStyles(orgId);
    // lösche mit Filter auf die Organisation
    long amount = deleteStylesForOrg(orgId);
    Logger.debug("Deleted " + amount + " entries in OrgThemeStyle for org with ID '" + orgId + "'.");
    // vergleiche die anzahl gelöschter elemente mit der anzahl der geladenen styles
    if (amount != existing.size()) {
      // This is thrown after the rows are already deleted. Only a rollback on the connection
      // brings them back.
      throw new ServiceException("Deleted " + amount + " entries in OrgThemeStyle for org with ID '" + orgId
          + "' but found " + existing.size() + " styles for that org.");
    }
    return amount;
  }

  final long deleteStylesForOrg(@NotNull Long orgId) throws ServiceException, SQLException {
    // With only orgId set, the filter matches every style of that org.
    OrgThemeStyle search = new OrgThemeStyle();
    search.setOrgId(orgId);
    return getStyleDao().delete(search, connection);
  }

  /**
   * Konvertiert die im Format der View eingelesenen Styles in ein
   * OrgThemeStyle-Objekt.
   *
   *
   * @param style Style im MVC-Format
   *
   * @return Style im Objektformat
   */
  @NotNull
  public static OrgThemeStyle styleFromMap(Map<String, Object> style) {
    // The keys are lower case. A missing color, fontsize or fontweight becomes null, and a missing
    // stylename makes createStyle throw NullPointerException.
    String styleName = MapUtils.get(style, "stylename");
    String color = MapUtils.get(style, "color");
    String fontSize = MapUtils.get(style, "fontsize");
    String fontWeight = MapUtils.get(style, "fontweight");
    return createStyle(styleName, color, fontSize, fontWeight);
  }

  /**
   * Konvertiert den OrgThemeStyle des Backends in eine Map.
   *
   *
   * @param style Style im Objektformat
   *
   * @return Style im MVC-Format
   */
  @NotNull
  public static Map<String, Object> styleToMap(@NotNull OrgThemeStyle style) {
    return BaseDao.toMap(style);
  }

  /**
   * Erzeugt einen neuen OrgThemeStyle mit Name, Farbe, Schriftgröße und
   * Schriftstärke.
   *
   * @param name
   * @return
   */
  @NotNull
  public static OrgThemeStyle createStyle(@NotNull String name, String color, String fontSize, String fontWeight) {
    Objects.requireNonNull(name, "Cannot create new OrgThemeStyle BO. Style name is null.");
    OrgThemeStyle style = new OrgThemeStyle();
    style.setStyleName(name);
    style.setColor(color);
    style.setFontSize(fontSize);
    style.setFontWeight(fontWeight);
    return style;
  }

  /**
   * Erzeugt einen unverknüpften Klon der übergebenen Instanz
   *
   * @param instance
   * @return
   */
  @NotNull
  public static OrgThemeStyle copyStyle(OrgThemeStyle instance) {
    return BaseDao.copyAttributes(instance, new OrgThemeStyle());
  }

  /**
   * Übernimmt die Default-Werte in den Style. Beide Styles müssen denselben
   * Stilnamen haben.
   *
   * @param orgThemeStyle
   * @param defaultThemeStyle
   * @return
   */
  @NotNull
  public static OrgThemeStyle applyDefaults(@NotNull OrgThemeStyle orgThemeStyle,
      @NotNull OrgThemeStyle defaultThemeStyle) {
    Objects.requireNonNull(orgThemeStyle, "Cannot check default values. OrgThemeStyle value is null.");
    Objects.requireNonNull(defaultThemeStyle, "Cannot check default values. OrgThemeStyle default value is null.");
    // Both style names must be non-null and equal. Otherwise this throws IllegalArgumentException,
    // even before the merge.
    if (orgThemeStyle.getStyleName() == null || defaultThemeStyle.getStyleName() == null) {
      throw new IllegalArgumentException("Cannot check default values. Stylename is missing.");
    }
    if (!orgThemeStyle.getStyleName().equals(defaultThemeStyle.getStyleName())) {
      throw new IllegalArgumentException(
          "Cannot check default values. Stylename of value and default value dont match.");
    }
    return BaseDao.copyAttributes(orgThemeStyle, defaultThemeStyle, true);
  }

  /**
   * Löscht alle vorherigen Organisations-Styles und fügt alle Styles neu ein,
   * welche in der Liste überreicht werden.
   *
   * @param styles     Liste von Styles, die eingefügt werden sollen.
   * @param orgId ID der Organisation
   * @throws SQLException
   * @throws ServiceException
   */
  public void replaceStyles(@NotNull List<Map<String, Object>> styles, @NotNull Long orgId) throws SQLException, ServiceException {
    Objects.requireNonNull(styles, "Cannot flush and insert styles. Given List of OrgThemeStyle objects must not be null.");
    Objects.requireNonNull(orgId, "Cannot flush and insert styles. Given OrgID must not be null.");
    // Entferne ALLE Styles von Organisation
    clearStyles(orgId);
    // Speichere dann ALLE auf der Liste
    for (Map entry : styles) {
      // Every entry needs a non-null "stylename". If an insert fails partway, the rows inserted so
      // far remain after the full delete unless the connection is rolled back.
      forceInsertStyle(entry, orgId);
    }
  }

  private final long clearStyles(@NotNull Long orgId) throws ServiceException, SQLException {
    Objects.requireNonNull(orgId, "Cannot delete theme styles. OrgId is null.");
    OrgThemeStyle filter = new OrgThemeStyle();
    filter.setOrgId(orgId);
    return getStyleDao().delete(filter, connection);
  }

  @NotNull
  public List<OrgThemeStyle> loadStyles(@NotNull Long orgId) throws SQLException {
    Objects.requireNonNull(orgId, () -> "Cannot force load org theme styles. OrgId is null.");
    OrgThemeStyle filter = new OrgThemeStyle();
    filter.setOrgId(orgId);
    // This is a direct repository query and does not go through the inheritance factory.
    return getStyleDao().findMatching(filter, connection);
  }

  /**
   * Fügt den Style direkt über das Repository neu ein.
   *
   * @param style
   * @param orgId die OrgId
   * @throws ServiceException
   */
  private final void forceInsertStyle(@NotNull Map<String, Object> style, @NotNull Long orgId) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot insert theme style from map. OrgId is null.");
    Objects.requireNonNull(style, "Cannot insert theme style from map. Theme style map is null.");
    Objects.requireNonNull(MapUtils.get(style, "stylename"),
        "Cannot insert theme style from map. Style name in map is null.");
    OrgThemeStyle base = styleFromMap(style);
    base.setOrgId(orgId);
    try {
      // This inserts straight into the repository and bypasses the factory that insertStyle uses.
      getStyleDao().insert(base, connection);
    } catch (ServiceException | DatabaseException | SQLException e) {
      throw new ServiceException("Cannot force insert org theme style: " + e.getMessage(), e);
    }
  }
}
