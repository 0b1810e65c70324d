package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Definition of a form field as sent with a form (BaseEntityTO.getFieldDefinition/getMetadata):
 * its name, its data type by name (PersonDataTypeConstants.toDataType/getTypeId turn it into the
 * type id) and its label with one text per language.
 */
public class FormFieldMetadata extends BaseTransferObject {

    private static final long serialVersionUID = 20261217002L;

    private String name;
    private String dataType;
    private Label label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    /** The label texts of a field, keyed by language code ("de", "en", ...). */
    public static class Label extends BaseTransferObject {

        private static final long serialVersionUID = 20261217003L;

        private Map<String, String> texts = new LinkedHashMap<>();

        public Map<String, String> getTexts() {
            return texts;
        }

        public void setTexts(Map<String, String> texts) {
            this.texts = texts == null ? new LinkedHashMap<>() : texts;
        }

        /**
         * The text in the given language; "de-AT" falls back to "de", and a language without a
         * text to the first text given. Null when the label has no texts.
         */
        public String getText(String language) {
            if (texts.isEmpty()) {
                return null;
            }
            if (language != null) {
                String text = texts.get(language);
                if (text == null && language.length() > 2) {
                    text = texts.get(language.substring(0, 2));
                }
                if (text != null) {
                    return text;
                }
            }
            return texts.values().iterator().next();
        }
    }
}
