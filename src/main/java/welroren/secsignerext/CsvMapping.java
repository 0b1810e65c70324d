package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * How CSV columns map onto import fields: the field names offered, their label keys and the
 * lowercase CSV header aliases that suggest a field.
 */
public class CsvMapping {

    private final List<String> dbFields;

    private final Map<String, String> descriptions;

    private final Map<String, String> fieldNameMappings;

    public CsvMapping(List<String> dbFields, Map<String, String> descriptions, Map<String, String> fieldNameMappings) {
        this.dbFields = dbFields;
        this.descriptions = descriptions;
        this.fieldNameMappings = fieldNameMappings;
    }

    public List<String> getDbFields() {
        return dbFields;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public Map<String, String> getFieldNameMappings() {
        return fieldNameMappings;
    }
}
