package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

/**
 * Data access for the texts of the user interface (Text rows). The wording of a text is kept per
 * language in its SecTranslation rows (ThemeTextRepository).
 */
public class TextDao extends BaseDao<Text> {

    public TextDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected Text newEntity() {
        return new Text();
    }

    private ThemeTextRepository translations() {
        return new ThemeTextRepository(this.requestContext, this.daoConfig);
    }

    /**
     * Stores a new text with its translations (language code to text) and returns it with its new
     * id.
     */
    public Text saveText(Map<String, String> translationMap, Connection connection) throws SQLException, ServiceException {
        Text text = new Text();
        try {
            insert(text, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store a new text: " + e.getMessage(), e);
        }
        updateTranslations(text.getId(), translationMap, connection);
        return text;
    }

    /**
     * Stores a new text without translations and returns it with its new id, so callers can link
     * the id first and save the translations under it afterwards.
     */
    public Text nextId(Connection connection) throws SQLException, ServiceException {
        return saveText(Collections.emptyMap(), connection);
    }

    /**
     * Writes the translations of the text: a language with a text is stored, a language with null
     * is deleted; other languages stay.
     */
    public void updateTranslations(Long textId, Map<String, String> translationMap, Connection connection) throws SQLException, ServiceException {
        ThemeTextRepository repository = translations();
        for (Map.Entry<String, String> entry : translationMap.entrySet()) {
            if (entry.getValue() == null) {
                repository.deleteByLanguage(textId, entry.getKey(), connection);
            } else {
                repository.saveText(textId, entry.getKey(), entry.getValue(), connection);
            }
        }
    }

    /** Deletes the text and all its translations. */
    public void deleteText(Long textId, Connection connection) throws SQLException, ServiceException {
        SecTranslation filter = new SecTranslation();
        filter.setTextId(textId);
        translations().deleteMatching(filter, connection);
        Text text = new Text();
        text.setTextId(textId);
        deleteMatching(text, connection);
    }
}
