package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlignmentType;
import welroren.bo.DashbrdPosition;
import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupType;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;
import welroren.bo.EMailValPattern;
import welroren.bo.Language;
import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;
import welroren.bo.SigAnnotCntctInfo;
import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.bo.Text;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserGroupType;
import welroren.mobile.bo.GenUserGroupType;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflAccessType;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflSignerType;
import welroren.workflow.bo.WorkflowAction;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Imports all data of one organization.
 */
class OrgDataImporter {

  /////////
  // MEMBER
  /////////

  // Class Members
  /**
   * Request handler providing the organization, the merge strategy and the logging.
   */
  private final ConfigExchangeRequestHandler requestHandler;

  /**
   * User session for this import.
   */
  private final RequestContext session;

  /**
   * Database connection for this import.
   */
  private final Connection connection;

  /**
   * Defines how existing data shall be merged with the new data.
   */
  private final MergeMode mergeMode;

  // Constructors
  /**
   * Creates a new importer with the given request handler.
   *
   * @param requestHandler Request handler for this import.
   * @param session        User session of the user.
   * @param connection     Database connection for this import.
   * @throws NullPointerException If a {@code requestHandler} is {@code null}.
   */
  OrgDataImporter(@NotNull ConfigExchangeRequestHandler requestHandler,
      RequestContext session, Connection connection) {
    // Only the request handler is checked. Session and connection are stored as given and handed
    // to the DAOs.
    Objects.requireNonNull(requestHandler, 
        "Cannot create ImportHandler. Given ConfigExchangeRequestHandler must not be null.");

    this.requestHandler = requestHandler;
    this.session = session;
    this.connection = connection;

    // The merge strategy is read once here, and every import method branches on this snapshot. A
    // null strategy is a case of its own: several methods skip their import or take the data
    // unmerged when it is null, while others treat it like OVERWRITE.
    this.mergeMode = requestHandler.getMergeStrategy();
  }

  /////////
  // PACKAGE
  /////////

  // Languages
  /**
   * Adds new languages to the configuration.
   *
   * @param languagesJson Languages in json structure.
   * @throws ServiceException   If import fails.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws JsonParseException If the given JSON has an invalid format.
   */
  final void importLanguages(String languagesJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException {
    // With no merge strategy, languages are not imported at all.
    if (this.mergeMode == null) {
      return;
    }

    LanguageDao dao = new LanguageDao(session, null);

    // Simplify data processing
    List<Map<String, Object>> existingLanguages = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    // The items are expected under the root key "array". If it is absent, the list is null and
    // findMissingBos throws NullPointerException; the same holds for every import below that reads
    // "array".
    JsonObject jsonLanguages = JsonParser.parse(languagesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newLanguages = (List<Map<String, Object>>) jsonLanguages.getRootMap().get("array");

    // Only languages that do not exist yet are added.
    List<Map<String, Object>> addLanguages = this.findMissingBos(existingLanguages, newLanguages, "language", "80010085", Collections.singletonList("languageid"));
    for (Map<String, Object> newLanguage : addLanguages) {
      dao.insert(BaseDao.toBo(newLanguage, new Language()), this.connection);
    }
  }

  // AlignmentType
  /**
   * Imports the given AlignmentTypes.
   *
   * @param alignmentTypesJson AlignmentTypes in JSON format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importAlignmentTypes(String alignmentTypesJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException {
    if (this.mergeMode == null) {
      return;
    }
    
    AlignmentTypeDao dao = new AlignmentTypeDao(session, null);
    JsonObject jsonAlignmentTypes = JsonParser.parse(alignmentTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newAlignmentTypes = (List<Map<String, Object>>) jsonAlignmentTypes.getRootMap().get("array");
    List<Map<String, Object>> missingAlignmentTypes;
    // MIXED first inserts every given type without checking for existing ones. The first failure
    // ends that loop, and control falls through to the additive path below, which compares against
    // the types currently stored and inserts only the missing ones.
    if (this.mergeMode == MergeMode.MIXED) {
      try {
        for (Map<String, Object> alignmentTypeMap : newAlignmentTypes) {
          dao.insert(BaseDao.toBo(alignmentTypeMap, new AlignmentType()), this.connection);
        }
        
        return;
      } catch (SQLException | ServiceException | DatabaseException e) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      }
    }
    
    // Existing types are ignored if all types are overwritten anyway.
    if (this.mergeMode == MergeMode.OVERWRITE) {
      // Only OVERWRITE skips the comparison. ADDONLY and a failed MIXED attempt take the else
      // branch.
      missingAlignmentTypes = newAlignmentTypes;
    } else {
      List<Map<String, Object>> existingAlignmentTypes = BaseDao.toMaps(
          dao.findAll(this.connection), false, true);
      missingAlignmentTypes = this.findMissingBos(
          existingAlignmentTypes, newAlignmentTypes, "alignmentType", "80010057", Collections.singletonList("alignmenttypeid"));
    }

    for (Map<String, Object> alignmentTypeMap : missingAlignmentTypes) {
      dao.insert(BaseDao.toBo(alignmentTypeMap, new AlignmentType()), connection);
    }
  }

  // Text
  /**
   * Imports the given Text configurations.
   *
   * @param textsJson Texts in JSON format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importTexts(String textsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException {
    // Texts are imported additively in every mode, including a null strategy, and stored texts are
    // never changed or removed.
    TextDao dao = new TextDao(session, null);
    List<Map<String, Object>> existingTexts = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonTexts = JsonParser.parse(textsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newTexts = (List<Map<String, Object>>) jsonTexts.getRootMap().get("array");

    List<Map<String, Object>> missingTexts = this.findMissingBos(existingTexts, newTexts, "text", "80010058", Collections.singletonList("textid"));

    for (Map<String, Object> textMap : missingTexts) {
      dao.insert(BaseDao.toBo(textMap, new Text()), connection);
    }
  }

  // DashbrdPosition
  /**
   * Imports the given DashbrdPositions.
   *
   * @param dashbrdPositionsJson DashboardPositions in json structure.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   */
  final void importDashbrdPositions(String dashbrdPositionsJson) throws
      ServiceException, SQLException, JsonParseException {
    if (this.mergeMode == null) {
      return;
    }

    DashbrdPositionDao dao = new DashbrdPositionDao(session, null);

    // Simplify data processing.
    List<Map<String, Object>> existingDashboardPositions = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonDashboardPositions = JsonParser.parse(dashbrdPositionsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newDashboardPositions = (List<Map<String, Object>>) jsonDashboardPositions.getRootMap().get("array");

    // Only dashboard positions that do not exist yet are added.
    List<Map<String, Object>> addDashboardPositions = this.findMissingBos(existingDashboardPositions, newDashboardPositions, "dashbrdPosition", "80010059", Collections.singletonList("dashbrdpositionid"));

    // In MIXED mode a failed insert is logged and ends the method, leaving the remaining positions
    // unimported. In every other mode it is rethrown as ServiceException.
    try {
      for (Map<String, Object> newDashboardPosition : addDashboardPositions) {
        dao.insert(BaseDao.toBo(newDashboardPosition, new DashbrdPosition()), connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying different merge strategy...", "80010120");
        return;
      } else {
        throw new ServiceException("Error while importing DashbrdPosition.", e);
      }
    }
  }

  // OrgThemeImages
  /**
   * Imports the given orgThemeImages.
   *
   * @param orgThemeImagesJson Organizational images in json structure.
   * @throws ServiceException     If an error occurs during import.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException         If a database error occurs.
   * @throws DatabaseException    If a value does not match the defined 
   *     constraints.
   */
  final void importOrgThemeImages(String orgThemeImagesJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing orgThemeImages...", "80010059");

    List<Map<String, Object>> existingThemeImages = BaseDao.toMaps(
        ServiceLocator.getInstance().getService(OrgThemeImageService.class)
            .forceGetImages(this.requestHandler.getOrganizationId()), false, false);
    JsonObject jsonThemeImages = JsonParser.parse(orgThemeImagesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newThemeImages = (List<Map<String, Object>>) jsonThemeImages.getRootMap().get("array");

    List<Map<String, Object>> addImages = new ArrayList<>();
    List<Map<String, Object>> removeImages = new ArrayList<>();
    List<Map<String, Object>> updateImages = new ArrayList<>();
    // Only "image" and "name" are compared, so an image that differs in other attributes only is
    // not updated.
    OrgDataImporter.splitChanges(
        existingThemeImages, newThemeImages, Collections.singletonList("orgthemeimageid"), Arrays.asList("image", "name"),
        addImages, removeImages, updateImages);

    Map<String, Function<String, Object>> modifiedAttributes = new HashMap<>();
    modifiedAttributes.put("image", StringUtil.filterFunction);

    // Additions run outside the try block, so their failure propagates in every mode, including
    // MIXED.
    for (Map<String, Object> orgThemeImageMap : addImages) {
      OrgThemeImage image = BaseDao.toBo(orgThemeImageMap, new OrgThemeImage(), modifiedAttributes);
      ServiceLocator.getInstance().getService(OrgThemeImageService.class)
          .forceCreateImage(image.getName(), image.getMimeType(), image.getData(), this.requestHandler.getOrganizationId());
    }

    // ADDONLY stops after the additions. Stored images missing from the import stay, and changed
    // ones keep their stored values.
    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> orgThemeImageMap : removeImages) {
        ServiceLocator.getInstance().getService(OrgThemeImageService.class)
            .forceDeleteImages((Long) orgThemeImageMap.get("orgthemeimageid"), this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> orgThemeImageMap : updateImages) {
        OrgThemeImage image = BaseDao.toBo(orgThemeImageMap, new OrgThemeImage(), modifiedAttributes);
        // The organization id comes from the request handler, not from the imported data, and is
        // set before validation.
        image.setOrgId(this.requestHandler.getOrganizationId());
        BaseDao.validate(image);
        ServiceLocator.getInstance().getService(OrgThemeImageService.class)
            .forceUpdateImage(image);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      // In MIXED mode the failure is logged and the remaining removals and updates are skipped.
      // The additions made above stay in place.
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing OrgThemeImage.", e);
      }
    }
  }

  // OrgThemeFonts
  /**
   * Imports the given organizational fonts.
   *
   * @param orgFontsJson Organizational fonts in json structure.
   * @throws ServiceException     If an error occurs during import.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException         If a database error occurs.
   * @throws DatabaseException    If a value does not match the defined 
   *     constraints.
   */
  final void importOrgThemeFonts(String orgFontsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing orgThemeFonts...", "80010060");

    // Simplify data processing.
    List<Map<String, Object>> existingThemeFonts = BaseDao.toMaps(
        ServiceLocator.getInstance().getService(OrgThemeFontService.class)
            .forceGetFonts(this.requestHandler.getOrganizationId()), false, false);
    JsonObject jsonThemeFonts = JsonParser.parse(orgFontsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newThemeFonts = (List<Map<String, Object>>) jsonThemeFonts.getRootMap().get("array");

    List<Map<String, Object>> addFonts = new ArrayList<>();
    List<Map<String, Object>> removeFonts = new ArrayList<>();
    List<Map<String, Object>> updateFonts = new ArrayList<>();
    // Fonts are compared on name, style, weight and font data only.
    OrgDataImporter.splitChanges(
        existingThemeFonts, newThemeFonts, Collections.singletonList("orgthemefontid"), Arrays.asList("name", "fontstyle", "fontweight", "font"), 
        addFonts, removeFonts, updateFonts);

    Map<String, Function<String, Object>> modifiedAttributes = new HashMap<>();
    modifiedAttributes.put("font", StringUtil.filterFunction);

    for (Map<String, Object> orgThemeFontMap : addFonts) {
      OrgThemeFont font = BaseDao.toBo(orgThemeFontMap, new OrgThemeFont(), modifiedAttributes);
      ServiceLocator.getInstance().getService(OrgThemeFontService.class)
          .forceCreateFont(font.getName(), font.getFontStyle(), font.getFontWeight(), font.getData(), this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> orgThemeFontMap : removeFonts) {
        ServiceLocator.getInstance().getService(OrgThemeFontService.class)
            .forceDeleteFonts((Long) orgThemeFontMap.get("orgthemefontid"), this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> orgThemeFontMap : updateFonts) {
        OrgThemeFont font = BaseDao.toBo(orgThemeFontMap, new OrgThemeFont(), modifiedAttributes);
        font.setOrgId(this.requestHandler.getOrganizationId());
        BaseDao.validate(font);
        ServiceLocator.getInstance().getService(OrgThemeFontService.class)
            .forceUpdateFont(font);
      }
    } catch (SQLException | ServiceException | DatabaseException | RestException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing OrgThemeFont.", e);
      }
    }
  }

  // OrgThemeColors
  /**
   * Imports the given organizational theme colors.
   *
   * @param themeColorsJson Organizational theme colors in json structure.
   * @throws ServiceException     If an error occurs during import.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException         If a database error occurs.
   * @throws DatabaseException    If a value does not match the defined 
   *     constraints.
   */
  final void importOrgThemeColors(String themeColorsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing orgThemeColors...", "80010064");

    // Simplify data processing.
    List<Map<String, Object>> existingThemeColors = BaseDao.toMaps(
        ServiceLocator.getInstance().getService(OrgThemeColorService.class)
            .forceLoadThemeColors(this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonThemeColors = JsonParser.parse(themeColorsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newThemeColors = (List<Map<String, Object>>) jsonThemeColors.getRootMap().get("array");

    List<Map<String, Object>> addColors = new ArrayList<>();
    List<Map<String, Object>> removeColors = new ArrayList<>();
    List<Map<String, Object>> updateColors = new ArrayList<>();
    // orgid is part of the key, so an imported color matches a stored one only when both orgid and
    // cssvarname agree. The color value itself is compared only on cssvarvalue.
    OrgDataImporter.splitChanges(
        existingThemeColors, newThemeColors, Arrays.asList("orgid", "cssvarname"), Collections.singletonList("cssvarvalue"),
        addColors, removeColors, updateColors);

    for (Map<String, Object> orgThemeColorMap : addColors) {
      OrgThemeColor color = BaseDao.toBo(orgThemeColorMap, new OrgThemeColor());
      // The color is inserted for the request's organization, whatever orgid the imported map
      // carries.
      ServiceLocator.getInstance().getService(OrgThemeColorService.class).forceInsertThemeColor(
          color.getName(), color.getValue(), this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> orgThemeColorMap : removeColors) {
        ServiceLocator.getInstance().getService(OrgThemeColorService.class)
            .forceDeleteThemeColor((String) orgThemeColorMap.get("cssvarname"), this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> orgThemeColorMap : updateColors) {
        OrgThemeColor color = BaseDao.toBo(orgThemeColorMap, new OrgThemeColor());
        BaseDao.validate(color);
        ServiceLocator.getInstance().getService(OrgThemeColorService.class)
            .forceUpdateThemeColor(color.getName(), color.getValue(), this.requestHandler.getOrganizationId());
      }
    } catch (SQLException | ServiceException | ConfigParseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing OrgThemeColor.", e);
      }
    }
  }

  // OrgThemeStyles
  /**
   * Imports all styles of this organization.
   *
   * @param themeStylesJson JSON string of the organization styles.
   * @throws ServiceException     If an error occurs during import.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException         If a database error occurs.
   */
  final void importOrgThemeStyles(String themeStylesJson) throws 
      ServiceException, SQLException, JsonParseException, RestException {
    this.requestHandler.logMessage("Syncing orgThemeStyles...", "80010062");

    // Simplify data processing.
    JsonObject jsonThemeStyles = JsonParser.parse(themeStylesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newThemeStyles = (List<Map<String, Object>>) jsonThemeStyles.getRootMap().get("array");

    // Outside ADDONLY the imported styles first replace the stored ones. In MIXED a failure here
    // is only logged and the merge below still runs; in OVERWRITE or with no strategy it is
    // rethrown.
    if (this.mergeMode != MergeMode.ADDONLY) {
      try {
        ServiceLocator.getInstance().getService(OrgThemeStyleDao.class)
            .replaceStyles(newThemeStyles, this.requestHandler.getOrganizationId());
      } catch (SQLException | ServiceException e) {
        if (this.mergeMode == MergeMode.MIXED) {
          this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
        } else {
          throw new ServiceException("Error while importing OrgThemeStyle.", e);
        }
      }
    }

    // Existing styles that are not part of the imported styles are kept.
    List<OrgThemeStyle> existingStyles = ServiceLocator.getInstance().getService(OrgThemeStyleDao.class)
        .loadStyles(this.requestHandler.getOrganizationId());
    // The imported styles come first. Each loaded style whose orgid and stylename pair is absent
    // from the import is appended. Example: stored A and B, imported B and C gives B and C from
    // the import plus the stored A.
    List<Map<String, Object>> mergedStyles = new ArrayList<>(newThemeStyles);
    for (OrgThemeStyle existingStyle : existingStyles) {
      if (!newThemeStyles.stream().anyMatch(style -> existingStyle.getOrgId().equals(style.get("orgid"))
          && existingStyle.getStyleName().equals(style.get("stylename")))) {
        mergedStyles.add(BaseDao.toMap(existingStyle, existingStyle.defAttributes(), false, true));
      }
    }

    // This second replace runs in every mode, so ADDONLY also ends with the union of imported and
    // loaded styles.
    ServiceLocator.getInstance().getService(OrgThemeStyleDao.class)
        .replaceStyles(mergedStyles, this.requestHandler.getOrganizationId());
  }

  // OrgThemeTexts
  /**
   * Imports all texts of this organization.
   *
   * @param themeTextsJson JSON string of the organization texts.
   * @throws ServiceException     If an error occurs during import.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException         If a database error occurs.
   * @throws DatabaseException    If a value does not match the defined 
   *     constraints.
   */
  final void importOrgThemeTexts(String themeTextsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing orgThemeTexts...", "80010063");

    // Simplify data processing.
    JsonObject jsonThemeTexts = JsonParser.parse(themeTextsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newthemeTextsList = (List<Map<String, Object>>) jsonThemeTexts.getRootMap().get("array");
    List<OrgThemeText> newThemeTexts = BaseDao.toBoList(newthemeTextsList, OrgThemeText::new);

    // Same pattern as the styles: outside ADDONLY the imported texts replace the stored ones
    // first, and the union below is written in every mode.
    if (this.mergeMode != MergeMode.ADDONLY) {
      try {
        ServiceLocator.getInstance().getService(OrgThemeTextService.class)
            .replaceTexts(newThemeTexts, this.requestHandler.getOrganizationId());
      } catch (SQLException | ServiceException e) {
        if (this.mergeMode == MergeMode.MIXED) {
          this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
        } else {
          throw new ServiceException("Error while importing OrgThemeText.", e);
        }
      }
    }

    // Existing texts that are not part of the imported texts are kept.
    List<OrgThemeText> existingThemeTexts = ServiceLocator.getInstance().getService(OrgThemeTextService.class)
        .forceLoadTextsByOrg(this.requestHandler.getOrganizationId());
    List<OrgThemeText> mergedThemeTexts = new ArrayList<>(newThemeTexts);
    for (OrgThemeText existingText : existingThemeTexts) {
      // Texts are identified by text name plus language code, and an imported text wins over a
      // stored one with the same pair.
      if (!newThemeTexts.stream().anyMatch(text -> existingText.getName().equals(text.getName())
          && existingText.getLanguageCode().equals(text.getLanguageCode()))) {
        mergedThemeTexts.add(existingText);
      }
    }

    ServiceLocator.getInstance().getService(OrgThemeTextService.class)
        .replaceTexts(mergedThemeTexts, this.requestHandler.getOrganizationId());
  }

  // OrgConfig
  /**
   * Imports the organization configuration.
   *
   * @param orgConfigJson Organization config in json structure.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws SQLException        If a database error occurs.
   */
  final void importOrgConfig(String orgConfigJson) throws
      ServiceException, SQLException, JsonParseException, ConfigParseException {

    this.requestHandler.logMessage("Syncing orgConfig...", "80010076");

    AppUrls dao = new AppUrls(session, null);
    Map<String, Object> newConfigMap = JsonParser.parse(orgConfigJson).getRootMap();

    OrgConfig updatedOrgConfig;
    // ADDONLY merges the imported values into the stored configuration, so only existing
    // attributes with a matching value class change. The other modes take the imported map as the
    // whole configuration.
    if (this.mergeMode == MergeMode.ADDONLY) {
      OrgConfig oldOrgConfig = dao.getOrgConfig(this.requestHandler.getOrganizationId(), this.connection);
      Map<String, Object> oldOrgConfigMap = BaseDao.toMap(oldOrgConfig, oldOrgConfig.defAttributes(), false, true);

      // Merge the new values into the existing configuration.
      this.mergeAttributes(oldOrgConfigMap, newConfigMap);
      updatedOrgConfig = BaseDao.toBo(oldOrgConfigMap, new OrgConfig());
    } else {
      updatedOrgConfig = BaseDao.toBo(newConfigMap, new OrgConfig());
    }

    // The organization id, modification date and modifier are always set from the request,
    // overriding whatever the import contains.
    updatedOrgConfig.setOrgId(this.requestHandler.getOrganizationId());
    updatedOrgConfig.setModifiedDate(new Date());
    updatedOrgConfig.setModifiedBy(this.requestHandler.getFallbackId());
    // Validation runs before the try block, so a validation failure never reaches the MIXED
    // fallback.
    BaseDao.validate(updatedOrgConfig);
    
    try {
      dao.saveOrgConfig(updatedOrgConfig, this.connection);
    } catch (SQLException | ServiceException | DatabaseException | MalformedURLException e) {
      // MIXED retries once by merging the import into freshly loaded stored configuration. A
      // failure of that second save is always rethrown.
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
        OrgConfig oldOrgConfig = dao.getOrgConfig(this.requestHandler.getOrganizationId(), this.connection);
        Map<String, Object> oldConfigMap = BaseDao.toMap(oldOrgConfig, oldOrgConfig.defAttributes(), false, true);
        this.mergeAttributes(oldConfigMap, newConfigMap);

        updatedOrgConfig = BaseDao.toBo(oldConfigMap, new OrgConfig());

        updatedOrgConfig.setOrgId(this.requestHandler.getOrganizationId());
        updatedOrgConfig.setModifiedDate(new Date());
        updatedOrgConfig.setModifiedBy(this.requestHandler.getFallbackId());
        BaseDao.validate(updatedOrgConfig);
        try {
          dao.saveOrgConfig(updatedOrgConfig, this.connection);
        } catch (SQLException | ServiceException | DatabaseException | MalformedURLException e1) {
          throw new ServiceException("Error while importing OrgConfig.", e1);
        }
      } else {
        throw new ServiceException("Error while importing OrgConfig.", e);
      }
    }
  }

  // DataProcess
  /**
   * Imports the given DataProcesses.
   *
   * @param dataProcessesJson DataProcesses in json structure.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importDataProcesses(String dataProcessesJson) throws 
      ServiceException, DatabaseException, SQLException, JsonParseException {
    if (this.mergeMode == null) {
      return;
    }

    DataProcessBl dao = new DataProcessBl(this.session, null);
    List<Map<String, Object>> existingDataProcesses = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonDataProcesses = JsonParser.parse(dataProcessesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newDataProcesses = (List<Map<String, Object>>) jsonDataProcesses.getRootMap().get("array");

    // Only data processes that do not exist yet are added.
    List<Map<String, Object>> missingDataProcesses = this.findMissingBos(existingDataProcesses, newDataProcesses, "dataprocess", null, Collections.singletonList("dataprocessid"));
    for (Map<String, Object> missingDataProcess : missingDataProcesses) {
      dao.insert(BaseDao.toBo(missingDataProcess, new DataProcess()), this.connection);
    }
  }

  // ProcessAccesses
  /**
   * Imports the given process accesses.
   *
   * @param processAccessesJson ProcessAccesses in json structure.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws SQLException        If a database error occurs.
   * @throws DatabaseException   If a value does not match the defined 
   *     constraints.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws MaxLengthException   If a value has additional spaces, empty 
   *     or exceeds the character limit.
   */
  final void importProcessAccesses(String processAccessesJson) throws
      ServiceException, SQLException, JsonParseException, DatabaseException, ConfigParseException, MaxLengthException {
    ProcessAccessDao dao = new ProcessAccessDao(session, null);

    JsonObject jsonProcessAccesses = JsonParser.parse(processAccessesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newProcessAccessMaps = (List<Map<String, Object>>) jsonProcessAccesses.getRootMap().get("array");
    List<ProcessAccess> newProcessAccesses = BaseDao.toBoList(newProcessAccessMaps, ProcessAccess::new);

    if (this.mergeMode != MergeMode.ADDONLY) {
      // OVERWRITE and a null strategy replace all accesses directly, and failures propagate. The
      // second argument is true for OVERWRITE and false for null.
      if (this.mergeMode != MergeMode.MIXED) {
        dao.replaceAll(newProcessAccesses, this.mergeMode != null, this.connection);
        return;
      }

      // MIXED first tries the plain replace with false. On failure it continues with the additive
      // merge below, which ADDONLY reaches directly.
      try {
        dao.replaceAll(newProcessAccesses, false, this.connection);
        return;
      } catch (SQLException | MaxLengthException | ServiceException e) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      }
    }

    // Existing accesses that are not part of the imported accesses are kept.
    List<ProcessAccess> oldProcessAccesses = dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection);
    List<ProcessAccess> mergedProcessAccesses = new ArrayList<>(newProcessAccesses);
    // A stored access is kept only if no imported access has the same data process id and user
    // group id. Example: stored (1,10) and (2,20), imported (1,10) and (3,30) gives the two
    // imported accesses plus the stored (2,20).
    outer:
    for (ProcessAccess oldProcessAccess : oldProcessAccesses) {
      for (ProcessAccess newProcessAccess : newProcessAccesses) {
        if (oldProcessAccess.getDataProcessId().equals(newProcessAccess.getDataProcessId())
            && oldProcessAccess.getUserGroupId().equals(newProcessAccess.getUserGroupId())) {
          continue outer;
        }
      }

      mergedProcessAccesses.add(oldProcessAccess);
    }

    // The merged set is written with the flag set to true in both ADDONLY and the MIXED fallback.
    dao.replaceAll(mergedProcessAccesses, true, this.connection);
  }

  // WorkflConf
  /**
   * Imports the given workflow configuration.
   *
   * @param workflowConfigJson Workflow configuration in json structure.
   * @throws ServiceException   If an error occurs during import.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importWorkflowConf(String workflowConfigJson) throws
      ServiceException, ConfigParseException, SQLException, JsonParseException, RestException {
    JsonObject jsonConfig = JsonParser.parse(workflowConfigJson);
    WorkflowConf updatedConfig;

    // The stored configuration is loaded in every mode, because ADDONLY and the MIXED fallback
    // restore its default action and signer ids.
    WorkflowConf oldConfig = ServiceLocator.getInstance().getService(WorkflowConfService.class)
        .getConfig(this.requestHandler.getOrganizationId());

    // Without a strategy the imported map becomes the whole configuration. Otherwise it is merged
    // into the stored one, so unknown or type-mismatched attributes are logged and dropped.
    if (this.mergeMode == null) {
      updatedConfig = BaseDao.toBo(jsonConfig.getRootMap(), new WorkflowConf());
    } else {
      Map<String, Object> oldConfigMap = BaseDao.toMap(oldConfig, oldConfig.defAttributes(), false, true);
      this.mergeAttributes(oldConfigMap, jsonConfig.getRootMap());
      updatedConfig = BaseDao.toBo(oldConfigMap, new WorkflowConf());
      // ADDONLY keeps the stored default action and signer whatever the import contains.
      if (this.mergeMode == MergeMode.ADDONLY) {
        updatedConfig.setDefaultActionId(oldConfig.getDefaultActionId());
        updatedConfig.setDefaultSignerId(oldConfig.getDefaultSignerId());
      }
    }

    // This override applies in every mode, after any merge, so imported postal flags never survive
    // when the session's settings disable postal delivery.
    if (!this.session.getSettings().isPostalEnabled()) {
      // Disable postal delivery if it is not enabled for this session.
      updatedConfig.setPostalEnabled(Boolean.FALSE);
      updatedConfig.setPostalDistributionEnabled(Boolean.FALSE);
    }

    updatedConfig.setOrgId(this.requestHandler.getOrganizationId());
    updatedConfig.setModifiedDate(new Date());
    updatedConfig.setModifiedBy(this.requestHandler.getFallbackId());

    // Validation happens once, before any save. The MIXED retry below changes the default ids
    // without validating again.
    BaseDao.validate(updatedConfig);

    // Only a RestException from the first save triggers the retry; other exceptions propagate.
    if (this.mergeMode == MergeMode.MIXED) {
      try {
        ServiceLocator.getInstance().getService(WorkflowConfService.class)
            .saveConfig(updatedConfig, this.requestHandler.getOrganizationId());
        return;
      } catch (RestException e) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
        updatedConfig.setDefaultActionId(oldConfig.getDefaultActionId());
        updatedConfig.setDefaultSignerId(oldConfig.getDefaultSignerId());
      }
    }

    // OVERWRITE, ADDONLY and a null strategy save exactly once here. MIXED reaches this line only
    // after a failed first save, carrying the stored default ids.
    ServiceLocator.getInstance().getService(WorkflowConfService.class).saveConfig(updatedConfig, this.requestHandler.getOrganizationId());
  }

  // Configuration Attributes
  /**
   * Imports all configuration attributes.
   *
   * @param attributesJson Configuration attributes in JSON structure.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws RestException        If REST API calls are interrupted. 
   * @throws SQLException       If a database error occurs.
   */
  final void importConfigAttributes(String attributesJson) throws 
      ServiceException, SQLException, JsonParseException, RestException {
    JsonObject newAttributeMap = JsonParser.parse(attributesJson);
    Map<String, String> updatedAttributes;
    // With a null strategy or OVERWRITE only the attributes in the JSON are written. Every value
    // is cast to String, so a non-string JSON value throws ClassCastException.
    if (this.mergeMode == null || this.mergeMode == MergeMode.OVERWRITE) {
      updatedAttributes = new HashMap<>();

      newAttributeMap.getRootMap().forEach((key, value) -> {
        updatedAttributes.put(key, (String) value);
      });
    } else {
      // Merge new attributes with the maps of existing attributes.
      updatedAttributes = new HashMap<>(ServiceLocator.getInstance().getService(WorkflowConfService.class)
          .getConfig(this.requestHandler.getOrganizationId()).getPropertyMap());

      // The merge modes update only attributes that already exist; unknown keys are logged and
      // skipped. A copy of the map returned by the service is modified.
      newAttributeMap.getRootMap().forEach((key, value) -> {
        if (updatedAttributes.containsKey(key)) {
          updatedAttributes.put(key, (String) value);
        } else {
          this.requestHandler.logMessage("Attribute couldn't be merged: " + key, "80010051: " + key);
        }
      });
    }

    // Every attribute in the map is written, including stored ones the import left unchanged.
    for (Map.Entry<String, String> updatedAttribute : updatedAttributes.entrySet()) {
      ServiceLocator.getInstance().getService(WorkflowConfService.class).saveSetting(updatedAttribute.getKey(),
          updatedAttribute.getValue(), this.requestHandler.getOrganizationId());
    }
  }

  // Email Groups
  /**
   * Imports the given EMailGroupTypes.
   *
   * @param eMailGroupTypesJson eMailGroupTypes in JSON format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   */
  final void importEMailGroupTypes(String eMailGroupTypesJson) throws
      ServiceException, SQLException, JsonParseException {
    // With no merge strategy only the log entry is written and nothing is imported.
    if (this.mergeMode == null) {
      this.requestHandler.logMessage("Syncing eMailGroupTypes...", "80010067");
      return;
    }

    EMailGroupTypeDao dao = new EMailGroupTypeDao(session, null);

    List<Map<String, Object>> existingGroupTypes = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonNewGroupTypes = JsonParser.parse(eMailGroupTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newGroupTypes = (List<Map<String, Object>>) jsonNewGroupTypes.getRootMap().get("array");

    List<Map<String, Object>> missingGroupTypes = this.findMissingBos(existingGroupTypes, newGroupTypes, "emailgrouptype", "80010067", Collections.singletonList("emailgrouptypeid"));

    try {
      for (Map<String, Object> missingGroupType : missingGroupTypes) {
        dao.insert(BaseDao.toBo(missingGroupType, new EMailGroupType()), this.connection);
      }
    } catch (SQLException | DatabaseException | ServiceException e) {
      // In MIXED mode the failure is logged and the remaining types are skipped.
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing EMailGroupType.", e);
      }
    }
  }

  /**
   * Imports the given EMailGroups.
   *
   * @param eMailGroupsJson EMailGroups in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importEMailGroups(String eMailGroupsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing mailGroups...", "80010068");

    List<Map<String, Object>> existingGroups = BaseDao.toMaps(ServiceLocator.getInstance().getService(EMailGroupService.class)
        .getEMailGroupsByOrg(this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonEMailGroups = JsonParser.parse(eMailGroupsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> emailGroups = (List<Map<String, Object>>) jsonEMailGroups.getRootMap().get("array");

    List<Map<String, Object>> addGroups = new ArrayList<>();
    List<Map<String, Object>> removeGroups = new ArrayList<>();
    List<Map<String, Object>> updateGroups = new ArrayList<>();
    // Every defined attribute of EMailGroup is compared, so any difference causes an update.
    OrgDataImporter.splitChanges(
        existingGroups, emailGroups, Collections.singletonList("emailgroupid"), Arrays.asList(new EMailGroup().defAttributes()), 
        addGroups, removeGroups, updateGroups);

    for (Map<String, Object> eMailGroupMap : addGroups) {
      EMailGroup group = BaseDao.toBo(eMailGroupMap, new EMailGroup());
      ServiceLocator.getInstance().getService(EMailGroupService.class)
          .createEMailGroup(group, this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> eMailGroupMap : removeGroups) {
        EMailGroup group = BaseDao.toBo(eMailGroupMap, new EMailGroup());
        ServiceLocator.getInstance().getService(EMailGroupService.class)
            .deleteEMailGroup(group.getId(), this.requestHandler.getOrganizationId(), false);
      }

      for (Map<String, Object> eMailGroupMap : updateGroups) {
        EMailGroup group = BaseDao.toBo(eMailGroupMap, new EMailGroup());
        BaseDao.validate(group);
        ServiceLocator.getInstance().getService(EMailGroupService.class)
            .saveEMailGroup(group.getId(), group, this.requestHandler.getOrganizationId());
      }
    } catch (SQLException | ServiceException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing EMailGroup.", e);
      }
    }
  }

  /**
   * Imports the given EMailPttrnType.
   *
   * @param eMailPattternTypesJson EMailPatternTypes in json format.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws SQLException        If a database error occurs.
   * @throws MaxLengthException   If a value has additional spaces, empty 
   *     or exceeds the character limit.
   */
  final void importEMailPttrnTypes(String eMailPattternTypesJson) throws
      ServiceException, SQLException, JsonParseException, ConfigParseException, MaxLengthException {
    if (this.mergeMode != MergeMode.ADDONLY) {
      // Pattern types are only imported in add-only mode.
      this.requestHandler.logMessage("Syncing eMailPttrnTypes...", "80010086");
      return;
    }

    EMailPttrnTypeDao dao = new EMailPttrnTypeDao(session, null);

    List<Map<String, Object>> existingPttrnTypes = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonNewPttrnTypes = JsonParser.parse(eMailPattternTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newPttrnTypes = (List<Map<String, Object>>) jsonNewPttrnTypes.getRootMap().get("array");

    List<Map<String, Object>> missingPttrnTypes = this.findMissingBos(existingPttrnTypes, newPttrnTypes, "emailpttrntype", "80010086", Collections.singletonList("emailpttrntypeid"));

    for (Map<String, Object> missingPttrnType : missingPttrnTypes) {
      dao.insert(BaseDao.toBo(missingPttrnType, new EMailPttrnType()), this.connection);
    }
  }

  /**
   * Imports the given EMailPatterns.
   *
   * @param eMailPatternsJson EMailPatterns in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importEMailPatterns(String eMailPatternsJson) throws
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing eMailPattern...", "80010087");

    EMailGroupService service = ServiceLocator.getInstance().getService(EMailGroupService.class);

    List<Map<String, Object>> existingMailPatterns = BaseDao.toMaps(service.getEMailPatternsByOrg(this.requestHandler.getOrganizationId()), false, false);
    JsonObject jsonNewMailPatterns = JsonParser.parse(eMailPatternsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newMailPatterns = (List<Map<String, Object>>) jsonNewMailPatterns.getRootMap().get("array");

    List<Map<String, Object>> addPatterns = new ArrayList<>();
    List<Map<String, Object>> removePatterns = new ArrayList<>();
    List<Map<String, Object>> updatePatterns = new ArrayList<>();
    // Only these four attributes are compared, so a difference confined to others, such as
    // "emailbody", does not cause an update.
    OrgDataImporter.splitChanges(
        existingMailPatterns, newMailPatterns, Collections.singletonList("emailpatternid"), Arrays.asList("datechanged", "description", "modified", "oldformat"), 
        addPatterns, removePatterns, updatePatterns);

    Map<String, Function<String, Object>> modifiedAttributes = new HashMap<>();
    modifiedAttributes.put("emailbody", StringUtil.filterFunction);

    for (Map<String, Object> eMailPatternMap : addPatterns) {
      EMailPattern pattern = BaseDao.toBo(eMailPatternMap, new EMailPattern(), modifiedAttributes);
      service.createEMailPattern(pattern, this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> eMailPatternMap : removePatterns) {
        // Removal needs only the id, so the body filter is not applied here.
        EMailPattern pattern = BaseDao.toBo(eMailPatternMap, new EMailPattern());
        service.deleteEMailPattern(pattern.getId(), this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> eMailPatternMap : updatePatterns) {
        EMailPattern pattern = BaseDao.toBo(eMailPatternMap, new EMailPattern(), modifiedAttributes);
        BaseDao.validate(pattern);
        service.updateEMailPattern(pattern, this.requestHandler.getOrganizationId());
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing EMailPattern.", e);
      }
    }
  }

  /**
   * Imports the given EMailValPatterns.
   *
   * @param eMailValPatternsJson EMailValPatterns in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importEMailValPatterns(String eMailValPatternsJson) throws
      ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing eMailValPattern...", "80010088");

    EMailValPatternDao dao = new EMailValPatternDao(session, null);

    List<Map<String, Object>> existingMailPatterns = BaseDao.toMaps(dao.findAllByOrg(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonNewMailPatterns = JsonParser.parse(eMailValPatternsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newMailPatterns = (List<Map<String, Object>>) jsonNewMailPatterns.getRootMap().get("array");

    List<Map<String, Object>> addPatterns = new ArrayList<>();
    List<Map<String, Object>> removePatterns = new ArrayList<>();
    List<Map<String, Object>> updatePatterns = new ArrayList<>();
    // Validation patterns are compared on name, description and the default flag.
    OrgDataImporter.splitChanges(
        existingMailPatterns, newMailPatterns, Collections.singletonList("emailvalpatternid"), Arrays.asList("name", "description", "defaultvalpattern"), 
        addPatterns, removePatterns, updatePatterns);

    for (Map<String, Object> eMailPatternMap : addPatterns) {
      dao.insert(BaseDao.toBo(eMailPatternMap, new EMailValPattern()), this.requestHandler.getOrganizationId(), this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> eMailPatternMap : removePatterns) {
        EMailValPattern pattern = BaseDao.toBo(eMailPatternMap, new EMailValPattern());
        dao.delete(pattern.getId(), this.requestHandler.getOrganizationId(), this.connection);
      }

      for (Map<String, Object> eMailPatternMap : updatePatterns) {
        EMailValPattern pattern = BaseDao.toBo(eMailPatternMap, new EMailValPattern());
        BaseDao.validate(pattern);
        dao.update(pattern, this.requestHandler.getOrganizationId(), this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing EMailValPattern.", e);
      }
    }
  }

  // User group mappings
  /**
   * Imports the given ExternalUserGroupTypes.
   *
   * @param extUserGroupTypesJson ExternalUserGroupTypes in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   */
  final void importExtUserGroupTypes(String extUserGroupTypesJson) throws
      ServiceException, SQLException, JsonParseException {
    // Only ADDONLY and MIXED import these types; the other modes log and return.
    if (this.mergeMode == null || this.mergeMode == MergeMode.OVERWRITE) {
      this.requestHandler.logMessage("Syncing workflowPresets...", "80010083");
      return;
    }

    ExternalUserGroupTypeDao dao = new ExternalUserGroupTypeDao(session, null);

    List<Map<String, Object>> oldExtUserGroupTypes = BaseDao.toMaps(dao.listAll(this.connection), false, true);
    JsonObject jsonNewExtUserGroupTypes = JsonParser.parse(extUserGroupTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newExtUserGroupTypes = (List<Map<String, Object>>) jsonNewExtUserGroupTypes.getRootMap().get("array");

    List<Map<String, Object>> missingExtUserGroupTypes = this.findMissingBos(oldExtUserGroupTypes, newExtUserGroupTypes, "extusergrouptype", "80010083", Collections.singletonList("extusergrouptypeid"));

    try {
      for (Map<String, Object> missingExtUserGroupType : missingExtUserGroupTypes) {
        ExtUserGroupType type = BaseDao.toBo(missingExtUserGroupType, new ExtUserGroupType());
        // Inserted types carry no organization id. The cast selects the Long overload of setOrgId.
        type.setOrgId((Long) null);
        dao.insert(type, this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing ExternalUserGroupType.", e);
      }
    }
  }

  /**
   * Imports the given GenericUserGroupTypes.
   *
   * @param genUserGroupTypesJson GenericUserGroupTypes in json format.
   * @throws ServiceException       If an error occurs during import.
   * @throws JsonParseException     If the given JSON has an invalid format.
   * @throws SQLException           If a database error occurs.
   */
  final void importGenUserGroupTypes(String genUserGroupTypesJson) throws
      ServiceException, SQLException, JsonParseException {
    // Only ADDONLY and MIXED import these types; the other modes log and return.
    if (this.mergeMode == null || this.mergeMode == MergeMode.OVERWRITE) {
      this.requestHandler.logMessage("Syncing genericUserGroupTypes...", "80010080");
      return;
    }

    GenUserGroupTypeDao dao = new GenUserGroupTypeDao(session, null);

    List<Map<String, Object>> oldGenUserGroupTypes = BaseDao.toMaps(dao.listAll(this.connection), false, true);
    JsonObject jsonNewGenUserGroupTypes = JsonParser.parse(genUserGroupTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newGenUserGroupTypes = (List<Map<String, Object>>) jsonNewGenUserGroupTypes.getRootMap().get("array");

    List<Map<String, Object>> missingGenUserGroupTypes = this.findMissingBos(oldGenUserGroupTypes, newGenUserGroupTypes, "genusergrouptype", "80010080", Collections.singletonList("genusergrouptypeid"));

    try {
      for (Map<String, Object> missingGenUserGroupType : missingGenUserGroupTypes) {
        dao.insert(BaseDao.toBo(missingGenUserGroupType, new GenUserGroupType()), this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing GenericUserGroupType.", e);
      }
    }
  }

  /**
   * Imports the given GenericUserGroups. Only existing groups are updated.
   *
   * @param genUserGroupsJson GenericUserGroups in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   */
  final void importGenericUserGroups(String genUserGroupsJson) throws 
      ServiceException, SQLException, JsonParseException {
    this.requestHandler.logMessage("Syncing genericUserGroups...", "80010077");

    // ADDONLY imports nothing for generic user groups, because this import only ever updates.
    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    GenericUserGroupDao dao = new GenericUserGroupDao(session, null);

    List<Map<String, Object>> existingGroups = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonNewGroups = JsonParser.parse(genUserGroupsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newGenUserGroups = (List<Map<String, Object>>) jsonNewGroups.getRootMap().get("array");

    List<Map<String, Object>> addGroups = new ArrayList<>();
    List<Map<String, Object>> removeGroups = new ArrayList<>();
    List<Map<String, Object>> updateGroups = new ArrayList<>();
    // Additions and removals are computed but not applied; only updates are written.
    OrgDataImporter.splitChanges(
        existingGroups, newGenUserGroups, Collections.singletonList("genericusergroupid"), Arrays.asList("name", "referenceid", "genusergrouptypeid"), addGroups, removeGroups, 
        updateGroups);

    try {
      for (Map<String, Object> changedGroup : updateGroups) {
        GenericUserGroup group = BaseDao.toBo(changedGroup, new GenericUserGroup());
        // Validation sees the imported orgId, which is replaced by the request's organization id
        // only afterwards.
        BaseDao.validate(group);
        group.setOrgId(this.requestHandler.getOrganizationId());
        dao.update(group, this.connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing GenericUserGroup.", e);
      }
    }
  }

  /**
   * Imports the given ExternalUserGroups.
   *
   * @param extUserGroupsJson ExternalUserGroups in json format.
   * @param genericGroupsObj  Generic user groups in json format which are mapped to external
   *                          user groups.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importExtUserGroups(String extUserGroupsJson, Object genericGroupsObj) throws ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing workflowPresets...", "80010079");

    // genericGroupsObj must be a String; any other type throws ClassCastException.
    String genericGroupsJson = (String) genericGroupsObj;

    ExtUserGroupMapper dao = new ExtUserGroupMapper(session, null);
    List<Map<String, Object>> existingExternalGroups = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonNewExternalGroups = JsonParser.parse(extUserGroupsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newExternalGroups = (List<Map<String, Object>>) jsonNewExternalGroups.getRootMap().get("array");

    List<Map<String, Object>> addGroups = new ArrayList<>();
    List<Map<String, Object>> removeGroups = new ArrayList<>();
    List<Map<String, Object>> updateGroups = new ArrayList<>();
    OrgDataImporter.splitChanges(
        existingExternalGroups, newExternalGroups, Collections.singletonList("extusergroupid"), Arrays.asList("extusergrouptypeid", "name", "extusergroupprovid", "externalid"), 
        addGroups, removeGroups, updateGroups);

    // The generic groups are parsed once, before any write, and passed to every insert and update
    // of an external group.
    List<GenericUserGroup> genericGroups = BaseDao.toBoList((List) JsonParser.parse(genericGroupsJson).getRootMap().get("array"), GenericUserGroup::new);
    for (Map<String, Object> extGroup : addGroups) {
      dao.insert(BaseDao.toBo(extGroup, new ExtUserGroup()), this.requestHandler.getOrganizationId(), 
          genericGroups, this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> extGroup : removeGroups) {
        ExtUserGroup extUserGroup = BaseDao.toBo(extGroup, new ExtUserGroup());
        dao.delete(extUserGroup, this.requestHandler.getOrganizationId(), this.connection);
      }

      for (Map<String, Object> extGroup : updateGroups) {
        ExtUserGroup extUserGroup = BaseDao.toBo(extGroup, new ExtUserGroup());
        BaseDao.validate(extUserGroup);
        dao.update(extUserGroup, this.requestHandler.getOrganizationId(), genericGroups, this.connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing ExternalUserGroup.", e);
      }
    }
  }

  /**
   * Imports the given UserGroups.
   *
   * @param userGroupsJson   UserGroups in json format.
   * @param genericGroupsObj Generic user groups in json format which are mapped to user groups.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importUserGroups(String userGroupsJson, Object genericGroupsObj) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing userGroups...", "80010078");

    String genericGroupsJson = (String) genericGroupsObj;

    UserGroupDao dao = new UserGroupDao(session, null);
    List<Map<String, Object>> existingGroups = BaseDao.toMaps(dao.findByOrgId(this.connection, this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonNewGroups = JsonParser.parse(userGroupsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newGroups = (List<Map<String, Object>>) jsonNewGroups.getRootMap().get("array");

    List<Map<String, Object>> addGroups = new ArrayList<>();
    List<Map<String, Object>> removeGroups = new ArrayList<>();
    List<Map<String, Object>> updateGroups = new ArrayList<>();
    // User groups are compared on name only.
    OrgDataImporter.splitChanges(
        existingGroups, newGroups, Collections.singletonList("usergroupid"), Collections.singletonList("name"), 
        addGroups, removeGroups, updateGroups);

    // The generic groups are parsed once, before any write, and passed to every insert and update
    // of a user group.
    List<GenericUserGroup> genericGroups = BaseDao.toBoList((List) JsonParser.parse(genericGroupsJson)
        .getRootMap().get("array"), GenericUserGroup::new);
    for (Map<String, Object> userGroup : addGroups) {
      dao.insert(BaseDao.toBo(userGroup, new UserGroup()), 
          this.requestHandler.getOrganizationId(), genericGroups, this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> userGroup : removeGroups) {
        UserGroup group = BaseDao.toBo(userGroup, new UserGroup());
        dao.deleteById(group.getId(), this.requestHandler.getOrganizationId(), this.connection);
      }

      for (Map<String, Object> userGroup : updateGroups) {
        UserGroup group = BaseDao.toBo(userGroup, new UserGroup());
        BaseDao.validate(group);
        dao.update(group, this.requestHandler.getOrganizationId(), genericGroups, this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing UserGroup.", e);
      }
    }
  }

  /**
   * Imports the given UserGroupAttributes.
   *
   * @param userGroupAttributesJson UserGroupAttributes in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importUserGroupAttributes(String userGroupAttributesJson) throws ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing userGroupAttributes...", "80010082");

    UserGroupAttributeDao dao = new UserGroupAttributeDao(session, null);
    List<Map<String, Object>> existingAttributes = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonNewAttributes = JsonParser.parse(userGroupAttributesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newAttributes = (List<Map<String, Object>>) jsonNewAttributes.getRootMap().get("array");

    List<Map<String, Object>> addAttributes = new ArrayList<>();
    List<Map<String, Object>> removeAttributes = new ArrayList<>();
    List<Map<String, Object>> updateAttributes = new ArrayList<>();
    // Attributes are identified by user group id plus attribute name, and only the value is
    // compared.
    OrgDataImporter.splitChanges(
        existingAttributes, newAttributes, Arrays.asList("usergroupid", "attributename"), Collections.singletonList("attributevalue"), 
        addAttributes, removeAttributes, updateAttributes);

    for (Map<String, Object> attr : addAttributes) {
      dao.insert(BaseDao.toBo(attr, new UserGroupAttribute()), this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> attr : removeAttributes) {
        dao.delete(BaseDao.toBo(attr, new UserGroupAttribute()), this.connection);
      }

      for (Map<String, Object> attr : updateAttributes) {
        dao.update(BaseDao.toBo(attr, new UserGroupAttribute()), this.connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing UserGroupAttribute.", e);
      }
    }
  }

  /**
   * Imports the given UserGroupBindings.
   * <p>
   * Existing bindings are not modified/removed.
   *
   * @param groupBindingsJson UserGroupBindings in json format.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws SQLException        If a database error occurs.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   */
  final void importUserGroupBindings(String groupBindingsJson) throws
      ServiceException, SQLException, JsonParseException, ConfigParseException {
    UserGroupBindingDao dao = new UserGroupBindingDao(session, null);

    List<Map<String, Object>> oldBindings = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonNewBindings = JsonParser.parse(groupBindingsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newBindings = (List<Map<String, Object>>) jsonNewBindings.getRootMap().get("array");

    // Bindings are imported additively in every mode, including a null strategy. A binding is
    // identified by the pair of user group id and external user group id.
    List<Map<String, Object>> missingBindings = this.findMissingBos(oldBindings, newBindings, "usrgrpextgrpmap", "80010075", Arrays.asList("usergroupid", "extusergroupid"));

    for (Map<String, Object> missingBinding : missingBindings) {
      UsrGrpExtGrpMap map = BaseDao.toBo(missingBinding, new UsrGrpExtGrpMap());
      try {
        dao.bind(map.getUserGroupId(), map.getExtUserGroupId(), this.connection);
      } catch (DatabaseException e) {
        throw new ServiceException("Cannot bind the external user group " + map.getExtUserGroupId() + " to the user group "
            + map.getUserGroupId() + ".", e);
      }
    }
  }

  // WorkflowPresets
  /**
   * Imports workflow presets of this organization.
   *
   * @param workflowPresetsJson  WorkflowPresets in json format.
   * @param workflActionTypesObj Workflow action types; presets referencing one of them are
   *                             skipped unless no merge strategy is set.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importWorkflowPresets(String workflowPresetsJson, Object workflActionTypesObj) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing workflowPresets...", "80010081");

    // The list is read only when a merge strategy is set, so with a null strategy it may be null.
    List<WorkflActionType> actionTypes = (List<WorkflActionType>) workflActionTypesObj;

    List<Map<String, Object>> existingPresets = BaseDao.toMaps(ServiceLocator.getInstance()
        .getService(DefaultProvider.class).getPresets(this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonPresetMap = JsonParser.parse(workflowPresetsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newPresets = (List<Map<String, Object>>) jsonPresetMap.getRootMap().get("array");

    if (this.mergeMode != null) {
      // Skip presets whose action type is contained in the given action types.
      List<Map<String, Object>> filteredPresets = newPresets.stream().filter(
          preset -> actionTypes.stream().noneMatch(type -> type.getId().equals(preset.get("allowedacttypeid"))))
          .collect(Collectors.toList());

      // A single log entry covers all dropped presets.
      if (filteredPresets.size() < newPresets.size()) {
        this.requestHandler.logMessage("Some WorkflowPresets couldn't be merged due to missing WorkflowActionTypes.", "80010093");
      }
      newPresets = filteredPresets;
    }

    List<Map<String, Object>> addPresets = new ArrayList<>();
    List<Map<String, Object>> removePresets = new ArrayList<>();
    List<Map<String, Object>> updatePresets = new ArrayList<>();
    // Presets are compared only on their creation and change dates.
    OrgDataImporter.splitChanges(
        existingPresets, newPresets, Collections.singletonList("workflowpresetid"), Arrays.asList("datecreated", "datechanged"), 
        addPresets, removePresets, updatePresets);

    for (Map<String, Object> preset : addPresets) {
      WorkflowPreset newPreset = BaseDao.toBo(preset, new WorkflowPreset());
      ServiceLocator.getInstance().getService(DefaultProvider.class).createPreset(newPreset, this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> preset : removePresets) {
        WorkflowPreset presetBo = BaseDao.toBo(preset, new WorkflowPreset());
        ServiceLocator.getInstance().getService(DefaultProvider.class).deletePreset(presetBo.getId(), this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> preset : updatePresets) {
        WorkflowPreset presetBo = BaseDao.toBo(preset, new WorkflowPreset());
        BaseDao.validate(presetBo);
        ServiceLocator.getInstance().getService(DefaultProvider.class).updatePreset(presetBo.getId(), presetBo, this.requestHandler.getOrganizationId());
      }
    } catch (ServiceException | SQLException | RestException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowPreset.", e);
      }
    }
  }

  /**
   * Imports the given WorkflowPresetGroups.
   * <p>
   * Unless {@code includeAllGroups} is {@code Boolean.TRUE}, only associations to existing
   * generic user groups are created.
   *
   * @param presetGroupsJson  WorkflowPresetGroups in json format.
   * @param includeAllGroups  {@code Boolean.TRUE} to add associations without checking for
   *                          existing generic user groups.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importWorkflowPresetGroups(String presetGroupsJson, Object includeAllGroups) throws 
      ServiceException, SQLException, JsonParseException, ConfigParseException, RestException {
    // Only Boolean.TRUE enables this. Null or any other object means false.
    boolean includeAll = Boolean.TRUE.equals(includeAllGroups);

    List<Map<String, Object>> existingPresetGroups = BaseDao.toMaps(ServiceLocator.getInstance()
        .getService(DefaultProvider.class).getPresetGroups(this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonPresetGroups = JsonParser.parse(presetGroupsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newPresetGroups = (List<Map<String, Object>>) jsonPresetGroups.getRootMap().get("array");

    List<Map<String, Object>> addPresetGroups = new ArrayList<>();
    List<Map<String, Object>> removePresetGroups = new ArrayList<>();
    List<Map<String, Object>> updatePresetGroups = new ArrayList<>();
    // compareKeys is empty and updatePresetGroups is never applied; only additions and removals
    // take effect.
    OrgDataImporter.splitChanges(
        existingPresetGroups, newPresetGroups, Arrays.asList("workflowpresetid", "genericusergroupid"), Collections.emptyList(), 
        addPresetGroups, removePresetGroups, updatePresetGroups);

    if (!includeAll) {
      List<GenericUserGroup> groups = new GenericUserGroupDao(session, null)
          .findByOrgId(this.requestHandler.getOrganizationId(), this.connection);
      BaseDao.toMaps(groups, false, true);

      // Without includeAll, additions referring to a generic user group outside this organization
      // are dropped without a log entry. Removals are not filtered.
      addPresetGroups.removeIf(presetGroup -> groups
          .stream().noneMatch(group -> group.getId().equals(presetGroup.get("genericusergroupid"))));
    }
    PresetGroupDao dao = DaoFactory.getDao(PresetGroupDao.class);

    for (Map<String, Object> presetGroup : addPresetGroups) {
      WflPresetGrps map = BaseDao.toBo(presetGroup, new WflPresetGrps());
      dao.createPresetGroupMapping(map.getWorkflowPresetId(), map.getGenericUserGroupId(), this.requestHandler.getOrganizationId(), this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> presetGroup : removePresetGroups) {
        WflPresetGrps map = BaseDao.toBo(presetGroup, new WflPresetGrps());
        dao.deletePresetGroupMapping(map.getWorkflowPresetId(), map.getGenericUserGroupId(),
            this.connection);
      }
    } catch (SQLException | ServiceException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowPresetGroups.", e);
      }
    }
  }

  // WorkflowContexts
  /**
   * Imports the given workflow contexts.
   *
   * @param workflowContextsJson Workflow contexts in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importWorkflowContexts(String workflowContextsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing workflowContext...", "80010069");

    WorkflowContextDao dao = new WorkflowContextDao(session, null);
    List<Map<String, Object>> existingContexts = BaseDao.toMaps(dao.findByOrgId(
        this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonWrkflContexts = JsonParser.parse(workflowContextsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newWrkflContexts = (List<Map<String, Object>>) jsonWrkflContexts.getRootMap().get("array");

    List<Map<String, Object>> addContext = new ArrayList<>();
    List<Map<String, Object>> removeContext = new ArrayList<>();
    List<Map<String, Object>> changeContext = new ArrayList<>();
    // Contexts are compared only on their creation and change dates.
    OrgDataImporter.splitChanges(
        existingContexts, newWrkflContexts, Collections.singletonList("workflowcontextid"), Arrays.asList("datecreated", "datechanged"), 
        addContext, removeContext, changeContext);

    for (Map<String, Object> context : addContext) {
      WorkflowContext newContext = BaseDao.toBo(context, new WorkflowContext());
      // Contexts always belong to the request's organization, whatever the import contains.
      newContext.setOrgId(this.requestHandler.getOrganizationId());
      dao.insert(newContext, this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> context : removeContext) {
        WorkflowContext contextBo = BaseDao.toBo(context, new WorkflowContext());
        dao.delete(contextBo.getId(), this.requestHandler.getOrganizationId(), this.connection);
      }

      for (Map<String, Object> context : changeContext) {
        WorkflowContext contextBo = BaseDao.toBo(context, new WorkflowContext());
        contextBo.setOrgId(this.requestHandler.getOrganizationId());
        BaseDao.validate(contextBo);
        dao.update(contextBo, this.connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowContext.", e);
      }
    }
  }

  // WorkflowPatterns
  /**
   * Imports the given workflow document patterns.
   *
   * @param wrkflDocPatternsJson Workflow document patterns in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importWorkflDocPatterns(String wrkflDocPatternsJson) throws ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing workflDocPattern...", "80010089");

    DocumentPatternRepository dao = new DocumentPatternRepository(session, null);
    List<Map<String, Object>> existingDocPatterns = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonWrkflDocPatterns = JsonParser.parse(wrkflDocPatternsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newWrkflDocPatterns = (List<Map<String, Object>>) jsonWrkflDocPatterns.getRootMap().get("array");

    List<Map<String, Object>> addDocPattern = new ArrayList<>();
    List<Map<String, Object>> removeDocPattern = new ArrayList<>();
    List<Map<String, Object>> changeDocPattern = new ArrayList<>();
    // Only these attributes are compared; differences elsewhere do not cause an update.
    OrgDataImporter.splitChanges(
        existingDocPatterns, newWrkflDocPatterns, Collections.singletonList("workfldocpatternid"), Arrays.asList("shortname", "active", "workflowcontextid", "wrkflcontextindex", "note", 
        "seperateupload", "uploadbgcolor", "externdocsign", "externdocaccess"), addDocPattern, removeDocPattern, 
        changeDocPattern);

    for (Map<String, Object> docPattern : addDocPattern) {
      WorkflDocPattern newDocPattern = BaseDao.toBo(docPattern, new WorkflDocPattern());
      // Document patterns always belong to the request's organization, whatever the import
      // contains.
      newDocPattern.setOrgId(this.requestHandler.getOrganizationId());
      dao.insert(newDocPattern, this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> docPattern : removeDocPattern) {
        WorkflDocPattern docPatternBo = BaseDao.toBo(docPattern, new WorkflDocPattern());
        WorkflDocPattern filter = new WorkflDocPattern();
        filter.setId(docPatternBo.getId());
        filter.setOrgId(this.requestHandler.getOrganizationId());
        dao.deleteMatching(filter, this.connection);
      }

      for (Map<String, Object> docPattern : changeDocPattern) {
        WorkflDocPattern patternBo = BaseDao.toBo(docPattern, new WorkflDocPattern());
        patternBo.setOrgId(this.requestHandler.getOrganizationId());
        BaseDao.validate(patternBo);
        dao.update(patternBo, this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowDocumentPattern.", e);
      }
    }
  }

  // WorkflowAction
  /**
   * Imports the given workflow actions.
   *
   * @param workflowActionsJson Workflow actions in json format.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws SQLException        If a database error occurs.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws MaxLengthException   If a value has additional spaces, empty 
   *     or exceeds the character limit.
   */
  final void importWorkflowActions(String workflowActionsJson) throws
      ServiceException, SQLException, DatabaseException, JsonParseException, MaxLengthException {
    WorkflowActionMapper dao = new WorkflowActionMapper(session, null);

    List<Map<String, Object>> existingWrkflActions = BaseDao.toMaps(dao.getAll(this.connection), false, true);
    JsonObject jsonWrkflActions = JsonParser.parse(workflowActionsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newWrkflActions = (List<Map<String, Object>>) jsonWrkflActions.getRootMap().get("array");

    // Workflow actions are imported additively in every mode, including a null strategy.
    List<Map<String, Object>> missingAction = this.findMissingBos(existingWrkflActions, newWrkflActions, "workflowaction", "80010091", Collections.singletonList("workflowactionid"));

    for (Map<String, Object> action : missingAction) {
      WorkflowAction actionBo = BaseDao.toBo(action, new WorkflowAction());
      dao.insert(actionBo, this.connection);
    }
  }

  /**
   * Imports the given workflow action options.
   *
   * @param wflActionOptionsJson Workflow action options in json format.
   * @param workflAccessTypesObj Workflow access types; options referencing one of them as
   *                             access type or signature approval are skipped.
   * @param workflActionTypesObj Workflow action types; options referencing one of them are
   *                             skipped.
   * @throws ServiceException    If an error occurs during import.
   * @throws JsonParseException  If the given JSON has an invalid format.
   * @throws SQLException        If a database error occurs.
   * @throws ConfigParseException If a format of provided configurations is 
   *     invalid.
   * @throws MaxLengthException   If a value has additional spaces, empty 
   *     or exceeds the character limit.
   */
  final void importWflActionOptions(String wflActionOptionsJson, Object workflAccessTypesObj, Object workflActionTypesObj) throws
      ServiceException, SQLException, JsonParseException, DatabaseException, MaxLengthException {
    this.requestHandler.logMessage("Syncing wflActionOption...", "80010121");

    List<WorkflAccessType> accessTypes = (List<WorkflAccessType>) workflAccessTypesObj;
    List<WorkflActionType> wrkflActionTypes = (List<WorkflActionType>) workflActionTypesObj;

    WorkflowActionDao dao = new WorkflowActionDao(session, null);

    List<Map<String, Object>> existingAction = BaseDao.toMaps(dao.getAll(this.connection), false, true);
    JsonObject jsonWrkflAction = JsonParser.parse(wflActionOptionsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newWrkflAction = (List<Map<String, Object>>) jsonWrkflAction.getRootMap().get("array");

    // Without a merge strategy no filtering happens and neither type list is read, so both may be
    // null.
    if (this.mergeMode != null) {
      // Filter options with missing action type.
      List<Map<String, Object>> wrkflActionFiltered1 = newWrkflAction.stream().filter(
          newAction -> wrkflActionTypes.stream().noneMatch(type -> type.getId().equals(newAction.get("wflactiontypeid"))))
          .collect(Collectors.toList());
      if (wrkflActionFiltered1.size() < newWrkflAction.size()) {
        this.requestHandler.logMessage("Some WorkflowActionOptions couldn't be merged due to missing WorkflowActionTypes.", "80010122");
      }

      // Filter options with missing access type.
      List<Map<String, Object>> wrkflActionFiltered2 = wrkflActionFiltered1.stream().filter(
          newAction -> accessTypes.stream().noneMatch(type -> type.getId().equals(newAction.get("accesstypeid")))
          && accessTypes.stream().noneMatch(type -> type.getId().equals(newAction.get("sigapprovalid"))))
          .collect(Collectors.toList());
      // An option is dropped when its accesstypeid or its sigapprovalid matches a listed access
      // type. This log entry counts only the options removed by this second step.
      if (wrkflActionFiltered2.size() < wrkflActionFiltered1.size()) {
        this.requestHandler.logMessage("Some WorkflowActionOptions couldn't be merged due to missing WorkflowAccessTypes.", "80010123");
      }
      newWrkflAction = wrkflActionFiltered2;
    }

    List<Map<String, Object>> addOptions = new ArrayList<>();
    List<Map<String, Object>> removeOptions = new ArrayList<>();
    List<Map<String, Object>> changeOptions = new ArrayList<>();
    // Options are identified by all four ids together, and only dfltalternative is compared.
    OrgDataImporter.splitChanges(
        existingAction, newWrkflAction, Arrays.asList("workflowactionid", "wflactiontypeid", "sigapprovalid", "accesstypeid"), Collections.singletonList("dfltalternative"), 
        addOptions, removeOptions, changeOptions);

    for (Map<String, Object> addOption : addOptions) {
      dao.insertOption(BaseDao.toBo(addOption, new WflActionOption()), this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> removeOption : removeOptions) {
        WflActionOption option = BaseDao.toBo(removeOption, new WflActionOption());
        // Deletion is addressed by the same four ids that identify an option.
        dao.deleteOption(option.getWorkflowActionId(), option.getWflActionTypeId(),
            option.getSigApprovalId(), option.getAccessTypeId(), this.connection);
      }

      for (Map<String, Object> updateOption : changeOptions) {
        WflActionOption option = BaseDao.toBo(updateOption, new WflActionOption());
        BaseDao.validate(option);
        dao.updateOption(option, this.connection);
      }
    } catch (ServiceException | SQLException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowActionOption.", e);
      }
    }
  }

  // WorkflowSignerPattern
  /**
   * Imports the given workflow signer patterns.
   *
   * @param workflowSignerPatternsJson Workflow signer patterns in json format.
   * @param wrkflSignerTypesObj        Workflow signer types; patterns referencing one of them
   *                                   are skipped.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importWrkflSgnrPatterns(String workflowSignerPatternsJson, Object wrkflSignerTypesObj) throws
      ServiceException, SQLException, JsonParseException, DatabaseException {
    this.requestHandler.logMessage("Syncing wrkflSgnrPattern...", "80010124");

    List<WorkflSignerType> wrkflSignerTypes = (List<WorkflSignerType>) wrkflSignerTypesObj;

    WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(session, null);

    List<Map<String, Object>> existingSignerPatterns = BaseDao.toMaps(dao.findByOrgId(this.requestHandler.getOrganizationId(), this.connection), false, true);
    JsonObject jsonWrkflSignerPatterns = JsonParser.parse(workflowSignerPatternsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newWrkflSignerPatterns = (List<Map<String, Object>>) jsonWrkflSignerPatterns.getRootMap().get("array");

    if (this.mergeMode != null) {
      // Filter patterns with missing signer type.
      List<Map<String, Object>> filteredPatterns = newWrkflSignerPatterns.stream().filter(
          patter -> wrkflSignerTypes.stream().noneMatch(type -> type.getId().equals(patter.get("wflsignertype"))))
          .collect(Collectors.toList());
      if (filteredPatterns.size() < newWrkflSignerPatterns.size()) {
        this.requestHandler.logMessage("Some WorkflowSignerPatterns couldn't be merged due to missing WorkflowSignerTypes.", "80010125");
      }
      newWrkflSignerPatterns = filteredPatterns;
    }

    // Every defined attribute except the id, the creator, the creation date and orgid counts as a
    // change.
    List<String> changeableAttributes = new ArrayList<>(Arrays.asList(new WrkflSgnrPattern().defAttributes()));
    changeableAttributes.removeAll(Arrays.asList("wrkflsgnrpatternid", "createdby", "datecreated", "orgid"));

    List<Map<String, Object>> addPatterns = new ArrayList<>();
    List<Map<String, Object>> removePatterns = new ArrayList<>();
    List<Map<String, Object>> changePatterns = new ArrayList<>();
    OrgDataImporter.splitChanges(
        existingSignerPatterns, newWrkflSignerPatterns, Collections.singletonList("wrkflsgnrpatternid"), changeableAttributes, 
        addPatterns, removePatterns, changePatterns);

    for (Map<String, Object> addPattern : addPatterns) {
      WrkflSgnrPattern pattern = BaseDao.toBo(addPattern, new WrkflSgnrPattern());
      pattern.setOrgId(this.requestHandler.getOrganizationId());
      dao.insertPattern(pattern, this.requestHandler.getOrganizationId(), this.connection);
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    try {
      for (Map<String, Object> removePattern : removePatterns) {
        WrkflSgnrPattern pattern = BaseDao.toBo(removePattern, new WrkflSgnrPattern());
        // Signer patterns are deleted by id alone, without the organization id.
        dao.deleteSignerPattern(pattern.getId(), this.connection);
      }

      for (Map<String, Object> changePattern : changePatterns) {
        WrkflSgnrPattern pattern = BaseDao.toBo(changePattern, new WrkflSgnrPattern());
        BaseDao.validate(pattern);
        dao.updatePattern(pattern, this.requestHandler.getOrganizationId(), this.connection);
      }
    } catch (SQLException | ServiceException | DatabaseException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing WorkflowSignerPattern.", e);
      }
    }
  }

  // SigAnnot
  /**
   * Imports the given contact information for signature annotations.
   *
   * @param sigAnnotCntctInfoJson Contact information for signature annotations
   *                              in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   */
  final void importSigAnnotCntctInfos(String sigAnnotCntctInfoJson) throws ServiceException, SQLException, JsonParseException, DatabaseException {
    // The log entry is written even when a null strategy returns right after it.
    this.requestHandler.logMessage("Syncing sigAnnotCntctInfo...", "80010071");

    if (this.mergeMode == null) {
      return;
    }

    SigAnnotCntctInfoDao dao = new SigAnnotCntctInfoDao(session, null);

    List<Map<String, Object>> existingCntnctItems = BaseDao.toMaps(dao.findAll(this.connection), false, true);
    JsonObject jsonSigAnnotCntctInfo = JsonParser.parse(sigAnnotCntctInfoJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newSigAnnotTypeMap = (List<Map<String, Object>>) jsonSigAnnotCntctInfo.getRootMap().get("array");

    List<Map<String, Object>> addItems = new ArrayList<>();
    List<Map<String, Object>> removeItems = new ArrayList<>();
    List<Map<String, Object>> updateItems = new ArrayList<>();
    // Only additions are applied; computed removals and updates are ignored. Items are identified
    // by "sigannotcntctinfo" alone.
    OrgDataImporter.splitChanges(
        existingCntnctItems, newSigAnnotTypeMap, Collections.singletonList("sigannotcntctinfo"), Collections.singletonList("description"), 
        addItems, removeItems, updateItems);

    for (Map<String, Object> item : addItems) {
      SigAnnotCntctInfo annotCntctInfo = BaseDao.toBo(item, new SigAnnotCntctInfo());
      dao.insert(annotCntctInfo, this.connection);
    }
  }

  /**
   * Imports the given signature annotations.
   *
   * @param sigAnnotationsJson Signature annotations in json format.
   * @throws ServiceException   If an error occurs during import.
   * @throws JsonParseException If the given JSON has an invalid format.
   * @throws SQLException       If a database error occurs.
   * @throws DatabaseException  If a value does not match the defined 
   *     constraints.
   * @throws RestException        If REST API calls are interrupted. 
   */
  final void importSigAnnotations(String sigAnnotationsJson) throws 
      ServiceException, SQLException, JsonParseException, DatabaseException, RestException {
    this.requestHandler.logMessage("Syncing sigAnnotations...", "80010072");

    List<Map<String, Object>> existingAnnotations = BaseDao.toMaps(ServiceLocator.getInstance()
        .getService(SigAnnotationManager.class).listAnnotationsByOrg(this.requestHandler.getOrganizationId()), false, true);
    JsonObject jsonNewSigAnnotations = JsonParser.parse(sigAnnotationsJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newSigAnnotations = (List<Map<String, Object>>) jsonNewSigAnnotations.getRootMap().get("array");

    List<Map<String, Object>> addAnnotaions = new ArrayList<>();
    List<Map<String, Object>> removeAnnotations = new ArrayList<>();
    List<Map<String, Object>> updateAnnotations = new ArrayList<>();
    List<String> changeableAttributes = new ArrayList<>(Arrays.asList(new SigAnnotation().defAttributes()));
    changeableAttributes.removeAll(Arrays.asList("sigannotationid", "orgid"));
    OrgDataImporter.splitChanges(
        existingAnnotations, newSigAnnotations, Collections.singletonList("sigannotationid"), changeableAttributes, 
        addAnnotaions, removeAnnotations, updateAnnotations);

    for (Map<String, Object> annotationMap : addAnnotaions) {
      SigAnnotation annotation = BaseDao.toBo(annotationMap, new SigAnnotation());
      ServiceLocator.getInstance().getService(SigAnnotationManager.class).insertAnnotationInstance(annotation, this.requestHandler.getOrganizationId());
    }

    if (this.mergeMode == MergeMode.ADDONLY) {
      return;
    }

    // Removals and updates run in every mode except ADDONLY, including a null strategy.
    try {
      for (Map<String, Object> annotationMap : removeAnnotations) {
        SigAnnotation annotation = BaseDao.toBo(annotationMap, new SigAnnotation());
        ServiceLocator.getInstance().getService(SigAnnotationManager.class).deleteAnnotation(annotation, this.requestHandler.getOrganizationId());
      }

      for (Map<String, Object> annotationMap : updateAnnotations) {
        SigAnnotation annotation = BaseDao.toBo(annotationMap, new SigAnnotation());
        BaseDao.validate(annotation);
        ServiceLocator.getInstance().getService(SigAnnotationManager.class).updateAnnotationInstance(annotation, this.requestHandler.getOrganizationId());
      }
    } catch (RestException e) {
      if (this.mergeMode == MergeMode.MIXED) {
        this.requestHandler.logMessage("Overwrite merge failed. Trying additive merge...", "80010120");
      } else {
        throw new ServiceException("Error while importing SigAnnotation.", e);
      }
    }
  }

  // System Configurations (that are imported with organization items)
  /**
   * Returns the given action types that do not exist yet as java objects.
   *
   * @param workflActionTypesJson Workflow action types in JSON format.
   * @return Parsed action types from the given JSON that do not exist yet; empty if no
   *     merge strategy is set.
   * @throws ConfigParseException If loading the existing action types fails.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws SQLException         If a database error occurs.
   */
  final List<WorkflActionType> getWorkflActionTypes(String workflActionTypesJson)
      throws ConfigParseException, SQLException, JsonParseException {
    // Without a merge strategy the result is empty, so callers filter nothing. This method never
    // inserts; it only returns the types absent from the database.
    if (this.mergeMode == null) {
      return Collections.emptyList();
    }

    List<Map<String, Object>> existingActionTypes = BaseDao.toMaps(new WorkflActionTypeDao(
        this.session, null).getAll(this.connection), false, true);
    JsonObject jsonNewActionTypes = JsonParser.parse(workflActionTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newActionTypes = (List<Map<String, Object>>) jsonNewActionTypes.getRootMap().get("array");

    List<Map<String, Object>> missingActionTypes = this.findMissingBos(existingActionTypes, newActionTypes, "workflactiontype", "80010074", Collections.singletonList("wflactiontypeid"));

    return BaseDao.toBoList(missingActionTypes, WorkflActionType::new);
  }

  /**
   * Returns the given signer types that do not exist yet as java objects.
   *
   * @param workflSignerTypesJson Workflow signer types in JSON format.
   * @return Parsed signer types from the given JSON that do not exist yet; empty if no
   *     merge strategy is set.
   * @throws SQLException           If a database error occurs.
   * @throws JsonParseException     If the given JSON has an invalid format.
   * @throws ConfigParseException   If loading the existing signer types fails.
   */
  final List<WorkflSignerType> getWorkflSignerTypes(String workflSignerTypesJson)
      throws SQLException, JsonParseException, ConfigParseException {
    // Without a merge strategy the result is empty. Only signer types absent from the database are
    // returned, and nothing is inserted.
    if (this.mergeMode == null) {
      return Collections.emptyList();
    }

    List<Map<String, Object>> existingSignerTypes = BaseDao.toMaps(new WorkflSignerTypeDao(this.session, null).findAll(this.connection), false, true);
    JsonObject jsonNewSignerTypes = JsonParser.parse(workflSignerTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newSignerTypeMap = (List<Map<String, Object>>) jsonNewSignerTypes.getRootMap().get("array");

    List<Map<String, Object>> missingSignerTypes = this.findMissingBos(existingSignerTypes, newSignerTypeMap, "workflsignertype", "80010090", Collections.singletonList("workflsignertypeid"));

    return BaseDao.toBoList(missingSignerTypes, WorkflSignerType::new);
  }

  /**
   * Returns the given access types that do not exist yet as java objects.
   *
   * @param workflAccessTypesJson Workflow access types in JSON format.
   * @return Parsed access types from the given JSON that do not exist yet; empty if no
   *     merge strategy is set.
   * @throws SQLException           If a database error occurs.
   * @throws JsonParseException     If the given JSON has an invalid format.
   * @throws ConfigParseException   If loading the existing access types fails.
   */
  final List<WorkflAccessType> getWorkflAccessTypes(String workflAccessTypesJson)
      throws SQLException, JsonParseException, ConfigParseException {
    // Without a merge strategy the result is empty. Only access types absent from the database are
    // returned, and nothing is inserted.
    if (this.mergeMode == null) {
      return Collections.emptyList();
    }

    WorkflAccessTypeDao wrkflAccessTypeJdbc = new WorkflAccessTypeDao(this.session, null);
    List<Map<String, Object>> existingAccessTypes = BaseDao.toMaps(wrkflAccessTypeJdbc.getAll(this.connection), false, true);
    JsonObject jsonNewAccessTypeMap = JsonParser.parse(workflAccessTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newSigAnnotTypeMap = (List<Map<String, Object>>) jsonNewAccessTypeMap.getRootMap().get("array");

    List<Map<String, Object>> missingAccessTypes = this.findMissingBos(existingAccessTypes, newSigAnnotTypeMap, "workflaccesstype", "80010092", Collections.singletonList("workflaccesstypeid"));

    return BaseDao.toBoList(missingAccessTypes, WorkflAccessType::new);
  }

  /**
   * Returns the given signature annotation types that do not exist yet as java objects.
   *
   * @param sigAnnotTypesJson Signature annotation types in JSON format.
   * @return Parsed annotation types from the given JSON that do not exist yet; empty if no
   *     merge strategy is set.
   * @throws ConfigParseException If loading the existing annotation types fails.
   * @throws JsonParseException   If the given JSON has an invalid format.
   * @throws SQLException         If a database error occurs.
   */
  final List<SigAnnotType> getSigAnnotTypes(String sigAnnotTypesJson)
      throws SQLException, JsonParseException, ConfigParseException {
    // Without a merge strategy the result is empty. Only annotation types absent from the database
    // are returned, and nothing is inserted.
    if (this.mergeMode == null) {
      return Collections.emptyList();
    }

    List<Map<String, Object>> existingTypes = BaseDao.toMaps(new SigAnnotTypeDao(
        this.session, null).findAll(this.connection), false, true);
    JsonObject jsonNewAnnotationTypes = JsonParser.parse(sigAnnotTypesJson);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> newAnnotationTypes = (List<Map<String, Object>>) jsonNewAnnotationTypes.getRootMap().get("array");

    List<Map<String, Object>> missingAnnotationTypes = this.findMissingBos(existingTypes, newAnnotationTypes, "sigannottype", "80010070", Collections.singletonList("sigannottypeid"));

    return BaseDao.toBoList(missingAnnotationTypes, SigAnnotType::new);
  }

  /////////
  // PRIVATE
  /////////

  // Merge
  /**
   * Merges the properties of a configuration item with given values. A value is only
   * taken over if the property exists and its current value has the same class; otherwise
   * the property is logged as not mergeable.
   *
   * @param existingAttributes Existing configuration item
   *                           (must be complete).
   * @param newAttributes      New values for the given item.
   * @throws NullPointerException If an attribute is {@code null}.
   */
  private final void mergeAttributes(@NotNull Map<String, Object> existingAttributes, 
      @NotNull Map<String, Object> newAttributes) {
    Objects.requireNonNull(existingAttributes, "Given map of the current BO must not be null.");
    Objects.requireNonNull(newAttributes, "Given map with new values must not be null.");

    newAttributes.forEach((propertyName, newValue) -> {
      // A value is taken over only if the key already exists and the stored and new values have
      // exactly the same runtime class. A stored Long receiving an Integer therefore counts as a
      // mismatch. Example: existing {"a": 1L, "b": "x"} and new {"a": "2", "b": "y", "c": true}
      // sets "b" to "y" and logs "a" and "c". A null new value for an existing key, or a null
      // stored value, throws NullPointerException from getClass. A null new value for an unknown
      // key is only logged.
      if (!existingAttributes.containsKey(propertyName)
          || existingAttributes.get(propertyName).getClass() != newValue.getClass()) {
        this.requestHandler.logMessage("Attribute couldn't be merged: " + propertyName, "80010051: " + propertyName);
        return;
      }
      // existingAttributes is modified in place, and callers turn this same map back into the BO
      // afterwards.
      existingAttributes.put(propertyName, newValue);
    });
  }

  /**
   * Finds all items of the new list that have no match in the existing list, comparing
   * the given keys only.
   *
   * @param existingList Existing items
   *                     (must be complete and not {@code null}).
   * @param newList      Items to be merged into the current items
   *                     (must be complete and not {@code null}).
   * @param errorType    Type of items to be merged. Written into the log
   *                     message.
   * @param messageCode  Message code to be used when logging missing items.
   *                     {@code null} if a default message code should be used.
   * @param keys         All key names that are compared.
   * @return Values of {@code newList} that do not match with {@code existingList} on
   * requested {@code keys}.
   * @throws NullPointerException If a given list is {@code null}.
   */
  private final List<Map<String, Object>> findMissingBos(
      @NotNull List<Map<String, Object>> existingList, 
      @NotNull List<Map<String, Object>> newList,
      String errorType, String messageCode, @NotNull List<String> keys) {
    Objects.requireNonNull(existingList, "Given list of the current BOs must not be null.");
    Objects.requireNonNull(newList, "Given list with new values must not be null.");
    Objects.requireNonNull(keys, "Given list of key names must not be null.");

    List<Map<String, Object>> missingList = new ArrayList<>();

    // A new item counts as existing as soon as one stored item matches it on all keys. Duplicate
    // new items without a match are all returned. With an empty existingList every new item is
    // returned.
    outer:
    for (Map<String, Object> newBos : newList) {
      for (Map<String, Object> oldBo : existingList) {
        if (MapUtils.keysMatch(oldBo, newBos, keys)) {
          continue outer;
        }
      }
      missingList.add(newBos);
    }

    // At most one log entry is written per call, and only when something is missing. A null
    // errorType falls back to "unknown", and a null messageCode falls back to the default code.
    if (!missingList.isEmpty()) {
      this.requestHandler.logMessage("Missing BOs of type " 
          + (errorType == null ? "unknown" : errorType) + " will be added.", 
          (messageCode == null ? "80010061" : messageCode));
    }

    return missingList;
  }

  /**
   * Splits the given list of {@code newValues} into three categories: New values
   * without a match in the {@code originalValues} must be added, original values
   * without a match in the {@code newValues} must be deleted, and new values where the
   * keys match but the compared values differ must be updated.
   *
   * @param originalValues Original values to be changed (must not be {@code null}).
   * @param newValues      New values to be stored (must not be {@code null}).
   * @param idKeys         Names of the key values (must not be {@code null}).
   * @param compareKeys    Names of the keys to check for changes (must not be
   *                       {@code null}).
   * @param addItems       {@code List} which is filled with values that must be
   *                       added (must not be {@code null}).
   * @param removeItems    {@code List} which is filled with values that must be
   *                       deleted (must not be {@code null}).
   * @param updateItems    {@code List} which is filled with values that must be
   *                       updated (must not be {@code null}).
   * @throws NullPointerException If a given list is {@code null}.
   */
  private static void splitChanges(@NotNull List<Map<String, Object>> originalValues, 
      @NotNull List<Map<String, Object>> newValues, @NotNull List<String> idKeys, 
      @NotNull List<String> compareKeys, @NotNull List<Map<String, Object>> addItems, 
      @NotNull List<Map<String, Object>> removeItems, @NotNull List<Map<String, Object>> updateItems) {
    // The three result lists are appended to and never cleared, so callers pass fresh lists. Both
    // passes compare every pair, so the cost grows with the product of both list sizes. Two new
    // items with the same ids are handled independently, so both can end up in addItems or both in
    // updateItems.
    Objects.requireNonNull(originalValues, "Given original list must not be null.");
    Objects.requireNonNull(newValues, "Given new list must not be null.");
    Objects.requireNonNull(idKeys, "Given list of key names must not be null.");
    Objects.requireNonNull(compareKeys, "Given list of key names must not be null.");

    Objects.requireNonNull(addItems, "Given list to be added must not be null.");
    Objects.requireNonNull(removeItems, "Given list to be deleted must not be null.");
    Objects.requireNonNull(updateItems, "Given list to be updated must not be null.");

    // Each new item is matched against the originals on idKeys only, and the first original with
    // equal ids decides its fate. If that original also differs on compareKeys, the new item is an
    // update; if it agrees, the new item is dropped as unchanged. A new item that matches no
    // original on its ids is an addition. Example: originals with ids 1 and 2, new items with ids
    // 2 (changed name) and 3, compareKeys ["name"]: addItems gets 3 and updateItems gets 2, and
    // the second pass puts 1 into removeItems.
    outer:
    for (Map<String, Object> newValue : newValues) {
      for (Map<String, Object> originalValue : originalValues) {
        if (!MapUtils.keysMatch(originalValue, newValue, idKeys)) {
          continue;
        }

        if (!MapUtils.keysMatch(originalValue, newValue, compareKeys)) {
          updateItems.add(newValue);
        }
        continue outer;
      }

      // Only reached when there is no matching original value for this new value.
      addItems.add(newValue);
    }

    // This second pass runs in the opposite direction. An original is removed only when no new
    // item shares its ids. With an empty newValues every original lands in removeItems, so any
    // import that applies removals deletes all stored items of that kind for an empty import
    // array.
    outer:
    for (Map<String, Object> originalValue : originalValues) {
      for (Map<String, Object> newValue : newValues) {
        if (MapUtils.keysMatch(originalValue, newValue, idKeys)) {
          continue outer;
        }
      }

      // Only reached when there is no matching new value for this original value.
      removeItems.add(originalValue);
    }
  }
}
