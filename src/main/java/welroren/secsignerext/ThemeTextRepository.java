package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SecTranslation;

/**
 * Data Access Object for the translations of theme and e-mail texts (SecTranslation rows). A text
 * id has one row per language; languages are stored as LanguageDao indexes and handed out as ISO
 * codes.
 */
public class ThemeTextRepository extends BaseDao<SecTranslation> {

    public ThemeTextRepository(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SecTranslation newEntity() {
        return new SecTranslation();
    }

    /**
     * The translations of one text, language code to text; empty for a text without rows.
     */
    public Map<String, String> loadTranslations(Long textId, Connection connection) throws SQLException, ServiceException {
        if (textId == null) {
            return new HashMap<>();
        }
        SecTranslation filter = new SecTranslation();
        filter.setTextId(textId);
        return toLanguageMap(findMatching(filter, connection));
    }

    /**
     * The translations of several texts at once (one query), by text id. Ids without rows are
     * absent.
     */
    public Map<Long, Map<String, String>> findByIds(Set<Long> textIds, Connection connection) throws SQLException, ServiceException {
        Map<Long, Map<String, String>> result = new HashMap<>();
        if (textIds == null || textIds.isEmpty()) {
            return result;
        }
        SecTranslation filter = new SecTranslation();
        try {
            filter.addCondition("textId", 12, textIds);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot build the query for the translations of texts " + textIds, e);
        }
        for (SecTranslation row : findMatching(filter, connection)) {
            String code = row.getLanguageId() == null ? null : LanguageDao.codeOf(row.getLanguageId().intValue());
            if (code != null) {
                result.computeIfAbsent(row.getTextId(), id -> new HashMap<>()).put(code, row.getText());
            }
        }
        return result;
    }

    /**
     * The text of the filter's text id and language id. Without a row in that language the English
     * text is used when fallback is true; otherwise, or when that is missing too, null.
     */
    public String loadText(SecTranslation filter, boolean fallback, Connection connection) throws SQLException, ServiceException {
        SecTranslation found = findFirstMatching(filter, connection);
        if (found == null && fallback) {
            SecTranslation english = new SecTranslation();
            english.setTextId(filter.getTextId());
            english.setLanguageId((long) LanguageDao.indexOfCode("en"));
            found = findFirstMatching(english, connection);
        }
        return found == null ? null : found.getText();
    }

    /**
     * Stores the text of textId in the language: the row of that language is updated, or inserted
     * when there is none.
     */
    public void saveText(Long textId, String languageCode, String text, Connection connection) throws SQLException, ServiceException {
        SecTranslation filter = byLanguage(textId, languageCode);
        SecTranslation values = new SecTranslation();
        values.setText(text);
        try {
            if (updateMatching(values, filter, connection) == 0) {
                filter.setText(text);
                insert(filter, connection);
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store the translation of text " + textId + " in language '" + languageCode + "'.", e);
        }
    }

    /**
     * Deletes the row of textId in the language and returns the number of rows deleted.
     */
    public long deleteByLanguage(Long textId, String languageCode, Connection connection) throws SQLException, ServiceException {
        return deleteMatching(byLanguage(textId, languageCode), connection);
    }

    private static SecTranslation byLanguage(Long textId, String languageCode) throws ServiceException {
        int languageId = LanguageDao.indexOfCode(languageCode);
        if (textId == null || languageId == 0) {
            throw new ServiceException("Cannot select the translation of text " + textId + " in language '" + languageCode + "'.");
        }
        SecTranslation filter = new SecTranslation();
        filter.setTextId(textId);
        filter.setLanguageId((long) languageId);
        return filter;
    }

    private static Map<String, String> toLanguageMap(List<SecTranslation> rows) {
        Map<String, String> result = new HashMap<>();
        for (SecTranslation row : rows) {
            String code = row.getLanguageId() == null ? null : LanguageDao.codeOf(row.getLanguageId().intValue());
            if (code != null) {
                result.put(code, row.getText());
            }
        }
        return result;
    }
}
