/*
 * Stores and serves per-org theme texts, where each OrgThemeText row points to a Text record
 * holding its translations and, optionally, a second Text holding link translations. Reads through
 * OrgConfigInheritance use the org's inherited configuration, while forceLoadTextsByOrg and the
 * insert, replace and delete helpers work on the repository directly. Translations are attached
 * afterwards in one batch by loadTranslations. Writes save the Text records first and then the
 * config row that refers to them. Deletion runs in the reverse order: config rows, then OrgConfig
 * references, then Text records. The static helpers turn a loaded text into maps for one language.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeText;
import welroren.bo.Text;

/**
 * Service class for handling org theme texts and their translations.
 *
 * @see welroren.bo.OrgThemeText OrgThemeText BO
 * @see OrgThemeTextManager Manager class for database access
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeTextService {
    @Injected
    private Connection connection;

    @Injected
    private OrgConfigInheritance persistence;

    /**
     * Starts from the BaseDao field map and adds the language, the translation, the link and the
     * position. A language with no translation or no link sets that entry to null.
     */
    public static Map<String, Object> buildTextMap(@NotNull OrgThemeText text, String lang) {
        Map<String, Object> labelMap = BaseDao.toMap(text);
        labelMap.put("lang", lang);
        labelMap.put("value", getTextValue(text, lang));
        labelMap.put("link", getTextLink(text, lang));
        labelMap.put("position", text.getPositionId());
        return labelMap;
    }

    /**
     * Example: for a text named "footer" the result is {"footerLabel": value for lang, "footer":
     * link for lang}.
     */
    public static Map<String, Object> buildLabelMap(@NotNull OrgThemeText text, String lang) {
        Map<String, Object> labels = new HashMap<>();
        labels.put(text.getName() + "Label", getTextValue(text, lang));
        labels.put(text.getName(), getTextLink(text, lang));
        return labels;
    }

    /**
     * Returns the value of the text represented by this {@link OrgThemeText}
     * instance for a given language code.
     *
     * @param theme The OrgThemeText object
     * @param lang  The language code for the translation to be returned.
     * @return Returns the value of this {@link OrgThemeText} instance for a
     * given language code or {@code null} if the language code is not part of
     * the map.
     */
    public static String getTextValue(OrgThemeText theme, String lang) {
        if (theme != null && theme.getTranslations() != null && lang != null) {
            return theme.getTranslations().get(lang);
        }

        return null;
    }

    /**
     * Returns the link of the text represented by this {@link OrgThemeText}
     * instance for a given language code.
     *
     * @param theme The OrgThemeText object
     * @param lang  The language code for the translation to be returned.
     * @return Returns the link of this {@link OrgThemeText} instance for a
     * given language code or {@code null} if the language code is not part of
     * the map.
     */
    public static String getTextLink(OrgThemeText theme, String lang) {
        if (theme != null && theme.getLinkTranslations() != null && lang != null) {
            return theme.getLinkTranslations().get(lang);
        }

        return null;
    }

    /**
     * Returns the language codes of the text and link translations.
     *
     * @param theme The OrgThemeText object
     * @return Returns a {@link Set} of unique language codes that are part of
     * this text and link translation of the represented text.
     */
    public static Set<String> getLanguageCodes(OrgThemeText theme) {
        // Without link translations the translation map's own key set is returned, not a copy. A
        // text without translations gives an empty set even if it has links.
        if (theme != null && theme.getTranslations() != null) {
            if (theme.getLinkTranslations() == null) {
                return theme.getTranslations().keySet();
            }

            return CollectionUtils.union(theme.getTranslations().keySet(), theme.getLinkTranslations().keySet());
        }

        return Collections.emptySet();
    }

    /**
     * Fetches the repository registered for OrgThemeText and casts it to OrgThemeTextManager.
     */
    private static OrgThemeTextManager getTextDao() {
        return (OrgThemeTextManager) OrgConfigInheritance.getRepository(OrgThemeText.class);
    }

    /**
     * Looks up through the org's inherited config and does not load translations. No match returns
     * null, and more than one match throws ServiceException.
     */
    final OrgThemeText findTextByName(@NotNull String name, @NotNull Long orgId) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId, "Cannot get org theme text. OrgId is null.");
        Objects.requireNonNull(name, "Cannot get org theme text. Text name is null.");

        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);
        example.setName(name);

        List<OrgThemeText> configs = persistence.getConfigListByPattern(orgId, OrgInheritConfigName.CUSTOM_THEME_TEXT_CONFIG, example, connection);
        if (configs.isEmpty()) {
            return null;
        }
        if (configs.size() > 1) {
            throw new ServiceException("Found " + configs.size() + " entries in OrgThemeText for text name '" + name + "' in org '" + orgId + "'. Must be exactly!");
        }
        return configs.get(0);
    }

    @NotNull
    final Map<String, OrgThemeText> findTextMapByOrg(@NotNull Long orgId) throws ServiceException, SQLException, RestException {
        return BaseDao.toMap(findTextsByOrg(orgId), OrgThemeText::getName);
    }

    @NotNull
    final List<OrgThemeText> findTextsByOrg(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        return loadTranslations(this.persistence.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_THEME_TEXT_CONFIG, this.connection));
    }

    @NotNull
    private final List<OrgThemeText> loadTranslations(@NotNull List<OrgThemeText> texts) throws ServiceException, SQLException {
        // All text and link IDs are collected into one set so that a single findByIds call fetches
        // every translation. Null IDs are dropped first.
        Set<Long> textIds = texts.stream().flatMap(t -> Stream.of(t.getTextId(), t.getLinkTextId())).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Map<String, String>> translations = DaoFactory.getDao(ThemeTextRepository.class).findByIds(textIds, this.connection);

        for (OrgThemeText text : texts) {
            // A text ID with no translations in the result sets the translations to null. Link
            // translations are assigned only when a link ID exists.
            text.setTranslations(translations.get(text.getTextId()));
            if (text.getLinkTextId() != null) {
                text.setLinkTranslations(translations.get(text.getLinkTextId()));
            }
        }

        return texts;
    }

    /**
     * The translations Text is saved before the config row, because the row stores its ID. A null
     * or empty link map saves no link Text. The return value is the translations Text ID, not the
     * config row ID.
     */
    final Long saveTextFromMap(@NotNull String name, @NotNull Map<String, String> translationMap, Map<String, String> linkMap, Integer positionId, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(orgId, "Cannot insert theme text from map. OrgId is null.");
        Objects.requireNonNull(name, "Cannot insert theme text from map. Text name is null.");
        Objects.requireNonNull(translationMap, "Cannot insert theme text from map. Theme text translations map is null.");

        TextDao dao = DaoFactory.getDao(TextDao.class);
        Text text = dao.saveText(translationMap, this.connection);
        OrgThemeText config = new OrgThemeText();
        config.setOrgId(orgId);
        config.setName(name);
        config.setTextId(text.getId());
        config.setPositionId(positionId);
        if (MapUtils.isNotEmpty(linkMap)) {
            config.setLinkTextId(dao.saveText(linkMap, this.connection).getId());
        }

        this.persistence.insertConfig(orgId, OrgInheritConfigName.CUSTOM_THEME_TEXT_CONFIG, config, this.connection);
        return text.getId();
    }

    final void updateTextFromMap(@NotNull String name, @NotNull Long textId, @NotNull Map<String, String> translationMap, Long linkTextId, Map<String, String> linkMap, Integer positionId, @NotNull Long orgId) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId, "Cannot update theme text from map. OrgId is null.");
        Objects.requireNonNull(name, "Cannot update theme text from map. Org theme text name is null.");
        Objects.requireNonNull(textId, "Cannot update theme text from map. TextId is null.");
        Objects.requireNonNull(translationMap, "Cannot update theme text from map. Theme text translations map is null.");

        // The existing entry is read before anything changes, so its old link Text ID is still
        // known when the link is removed below. It may be null.
        OrgThemeText configEntry = findTextByName(name, orgId);

        TextDao dao = DaoFactory.getDao(TextDao.class);
        // The Text must exist before any translation is written. Otherwise a ServiceException is
        // thrown and nothing is changed.
        if (dao.findById(textId, this.connection) == null) {
            throw new ServiceException("Cannot update org theme text. Text with ID '" + textId + "' could not be found.");
        }

        // update translations
        Set<String> nullFieldNames = new HashSet<>();
        dao.updateTranslations(textId, translationMap, this.connection);
        // A null linkTextId means "no link": the entry's old link Text is deleted and LinkTextId
        // is cleared. When an ID is given, its translations are replaced with linkMap.
        if (linkTextId != null) {
            dao.updateTranslations(linkTextId, linkMap, this.connection);
        } else {
            if (configEntry != null && configEntry.getLinkTextId() != null) {
                dao.deleteText(configEntry.getLinkTextId(), this.connection);
            }
            nullFieldNames.add("LinkTextId");
        }

        // update config entry
        OrgThemeText update = new OrgThemeText();
        // Example: a null position and a null linkTextId give the null attributes {"LinkTextId",
        // "TextPositionId"}, so both columns are cleared rather than left as they were.
        if (positionId != null) {
            update.setPositionId(positionId);
        } else {
            nullFieldNames.add("TextPositionId");
        }
        if (!nullFieldNames.isEmpty()) {
            update.setNullAttributes(nullFieldNames.toArray(new String[0]));
        }

        // For each entry the callback receives, rows with that entry's org ID and this text name
        // get the update. Checked errors are rethrown as ConfigServiceCauseException, keeping the
        // cause.
        this.persistence.updateConfigWith(orgId, OrgInheritConfigName.CUSTOM_THEME_TEXT_CONFIG,
                (ValueAction<OrgIdWrapper>) entry -> {
                            OrgThemeText updateFrom = new OrgThemeText();
                            updateFrom.setOrgId(entry.getOrgId());
                            updateFrom.setName(name);
                            try {
                                OrgThemeTextService.getTextDao().updateMatching(update, updateFrom, this.connection);
                            } catch (DatabaseException | ServiceException | SQLException cf) {
                                throw new ConfigServiceCauseException("Cannot update org theme text from map: " + cf.getMessage(), cf);
                            }
                        },
                this.connection);
    }

    /**
     * Texts are loaded first, through the inherited config, so their Text IDs are known after the
     * rows are gone. The row count deleted must equal the number of texts found, or a
     * ServiceException is thrown.
     */
    final long deleteOrgAndTexts(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(orgId, "Cannot delete org theme texts. OrgId is null.");

        List<OrgThemeText> texts = findTextsByOrg(orgId);
        long rowCount = deleteTextsForOrg(orgId);
        Logger.logSevere("Deleted " + rowCount + " entries in OrgThemeText for org with ID '" + orgId + "'.");
        if (rowCount != texts.size()) {
            throw new ServiceException("Deleted " + rowCount + " entries in OrgThemeText for org with ID '" + orgId + "' but found " + texts.size() + " texts for that org.");
        }

        // clear the references to the theme texts in the org config
        OrgConfig example = new OrgConfig();
        example.setOrgId(orgId);
        OrgConfig update = new OrgConfig();
        // Clears serviceNameId and userEntityNameId in every OrgConfig row of the org before the
        // Text records are deleted.
        update.setNullAttributes("serviceNameId", "userEntityNameId");
        try {
            DaoFactory.getDao(AppUrls.class).updateMatching(update, example, this.connection);
        } catch (ServiceException | SQLException | DatabaseException cf) {
            throw new ServiceException("Cannot set references to OrgThemeText to null in OrgConfig: " + cf.getMessage(), cf);
        }

        TextDao dao = DaoFactory.getDao(TextDao.class);
        // Both the translations Text and the link Text of each text are deleted, skipping null
        // IDs.
        for (OrgThemeText text : texts) {
            if (text.getTextId() != null) {
                dao.deleteText(text.getTextId(), this.connection);
            }
            if (text.getLinkTextId() != null) {
                dao.deleteText(text.getLinkTextId(), this.connection);
            }
        }

        return rowCount;
    }

    /**
     * Deletes every OrgThemeText row whose org ID matches, and returns the repository's row count.
     */
    final long deleteTextsForOrg(@NotNull Long orgId) throws ServiceException, SQLException {
        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);

        return getTextDao().delete(example, connection);
    }

    /**
     * Every row of the org is removed before inserting. Each text is then inserted with its own
     * org ID, so the orgId argument only selects the rows to clear.
     */
    public void replaceTexts(@NotNull List<OrgThemeText> themeTexts, @NotNull Long orgId) throws SQLException, ServiceException, DatabaseException {
        Objects.requireNonNull(themeTexts, "Cannot flush and insert texts. Given List of OrgThemeText objects must not be null.");
        Objects.requireNonNull(orgId, "Cannot flush and insert styles. Given OrgID must not be null.");

        clearTextsForOrg(orgId);
        for (OrgThemeText textInfo : themeTexts) {
            insertUniqueText(textInfo);
        }
    }

    private final void insertUniqueText(@NotNull OrgThemeText newText) throws SQLException, ServiceException, DatabaseException {
        Objects.requireNonNull(newText, "Cannot insert orgThemeText. Given OrgThemeText object must not be null.");
        if (newText.getOrgId() == null) {
            throw new ServiceException("Cannot insert orgThemeText. OrgId is null.");
        }
        if (newText.getName() == null) {
            throw new ServiceException("Cannot insert orgThemeText. TextName is null.");
        }

        OrgThemeText textExist = new OrgThemeText();
        textExist.setOrgId(newText.getOrgId());
        textExist.setName(newText.getName());

        // Example: a list holding two texts named "footer" for the same org inserts the first,
        // then finds a count of 1 for the second and throws.
        if (getTextDao().countMatching(textExist, this.connection) > 0) {
            throw new ServiceException("Cannot insert orgThemeText. OrgThemeText with name '" + newText.getName() + "' already exists for org with ID '" + newText.getOrgId() + "'.");
        }

        getTextDao().insert(newText, this.connection);
    }

    private final void clearTextsForOrg(@NotNull Long orgId) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete theme texts. Given orgID must be null.");

        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);
        getTextDao().delete(example, this.connection);
    }

    @NotNull
    public List<OrgThemeText> forceLoadTextsByOrg(@NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, () -> "Cannot force load org theme texts. OrgId is null.");

        OrgThemeText example = new OrgThemeText();
        example.setOrgId(orgId);
        return loadTranslations(getTextDao().findMatching(example, this.connection));
    }

    public Map<String, OrgThemeText> getTextMapByOrg(@NotNull Long orgId) throws ServiceException, SQLException {
        return BaseDao.toMap(forceLoadTextsByOrg(orgId), OrgThemeText::getName);
    }

    @NotNull
    public Long insertText(@NotNull String textName, @NotNull Map<String, String> translationMap, @NotNull Long orgId) throws ServiceException, SQLException {
        return insertTextFromMap(textName, translationMap, null, null, orgId);
    }

    @NotNull
    public Long insertTextFromMap(@NotNull String name, @NotNull Map<String, String> translationMap, Map<String, String> linkMap, Integer positionId, @NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot insert theme text from map. OrgId is null.");
        Objects.requireNonNull(name, "Cannot insert theme text from map. Text name is null.");
        Objects.requireNonNull(translationMap, "Cannot insert theme text from map. Theme text translations map is null.");

        TextDao dao = DaoFactory.getDao(TextDao.class);
        Text text = dao.saveText(translationMap, this.connection);
        OrgThemeText config = new OrgThemeText();
        config.setOrgId(orgId);
        config.setName(name);
        config.setTextId(text.getId());
        config.setPositionId(positionId);
        if (MapUtils.isNotEmpty(linkMap)) {
            config.setLinkTextId(dao.saveText(linkMap, this.connection).getId());
        }

        try {
            OrgThemeTextService.getTextDao().insert(config, this.connection);
        } catch (DatabaseException cf) {
            throw new ServiceException("Cannot insert org theme text: " + cf.getMessage(), cf);
        }

        return text.getId();
    }
}
