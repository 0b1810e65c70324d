package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to transfer CSV import data.
 */
@ServiceComponent(
     type = ApplicationType.IDSERVER,
     scope = ServiceScope.REQUEST,
     async = false
)
public class CsvImportService {
    /**
     * Fills the given typed class from the given form values.
     * @param parameters Map which contains values of all requested fields of the given mapping.
     * @param mappings Mapping of form values to values of the given type.
     * @param type Specifies target type into which the values are to be mapped.
     * @return An instance of type with all relevant attributes filled.
     */
    @Nullable
    public static <T> T bindFormValues(Map<String, String[]> parameters, Map<String, Object> mappings, Class<T> type) throws ServiceException {
        Map<String, String[]> result = new HashMap<>(parameters.size());

        // Keys of mappings are target attribute names and values are CSV column names; each value
        // must be a String or the cast throws ClassCastException. Null or empty column names are
        // skipped.
        mappings.forEach((attributeName, value) -> {
            String columnName = (String) value;
            if (!StringUtil.isNullOrEmpty(columnName)) {
                String[] mappedValue = parameters.get(columnName);

                // The exact header is tried first and the lowercased name only as a fallback, so a
                // column "Email" also matches a parameter "email".
                if(mappedValue == null) {
                    // If mapping does not work try with all lowercase
                    mappedValue = parameters.get(columnName.toLowerCase());
                }

                // Columns absent from parameters are left out rather than bound as null, so their
                // setters are never called.
                if (mappedValue != null) {
                    result.put(attributeName, mappedValue);
                }
            }
        });

        // If no mapped column was found, the result is empty and fillObject returns null instead
        // of an empty instance.
        return fillObject(result, type);
    }

    @Nullable
    private static <T> T fillObject(Map<String, String[]> values, Class<T> type) throws ServiceException {
        if (MapUtils.isEmpty(values)) {
            return null;
        }

        try {
            // The type needs a no-argument constructor reachable from here; failures are wrapped
            // in the ServiceException below.
            T result = type.getDeclaredConstructor().newInstance();

            values.forEach((key, value) -> {
                // Each key must have the form "prefix.attribute". Only the part after the first
                // dot selects the setter: "entry.firstName" becomes setFirstName, and "a.b.c"
                // becomes setB.c.
                String[] valueSet = key.split("\\.", 2);
                String attributeValue = null;

                if (value == null) {
                    attributeValue = null;
                } else if (value.length == 1) {
                    attributeValue = value[0];
                } else {
                    Logger.logError("Could not set value for " + key + " on ContactDirEntry because there are " + value.length + " values.");
                }

                String methodName = valueSet[1];
                methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);

                try {
                    // Only a public setter taking exactly one String is found. A missing or
                    // failing setter is logged and skipped, and the remaining fields are still
                    // filled.
                    Method setter = type.getMethod("set" + methodName, new Class[] {String.class});
                    setter.invoke(result, attributeValue);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                    Logger.logStackTraceWithMessage(e, "Could not set value for " + methodName + " on ContactDirEntry");
                }
            });

            return result;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new ServiceException("Could not fillObject with CSV values due to a reflection exception.", e);
        }
    }

    /**
     * Creates an association between CsvMapping.getDbFields() and CSV fields according to the given csvMapping
     * and returns a List of this DbFields
     *
     * @param csv       CsvData containing the headers
     * @param csvMapping CsvMapping to used in order to match CSV headers with DB fields
     * @return          Map which contains a "fieldnames" entry with the CSV headers, a "mappings" entry with the
     *                  db field matched to each header, a "dbFields" entry with the database field names and a
     *                  "descriptions" entry with the translated descriptions for all db fields.
     */
    public Map<String, Object> getMappingForCSVFile(@NotNull Long orgId, @NotNull CsvData csv, @NotNull CsvMapping csvMapping, @Nullable String sourceBundle) {
        Objects.requireNonNull(csv, "CSVImportService: Cannot getMappingForCSVFile: csv file is null");
        Objects.requireNonNull(orgId, "CSVImportService: Cannot getMappingForCSVFile: orgId is null");

        Map<String, Object> ret = new HashMap<>();

        // The order of the headers is kept, so index i of "mappings" belongs to index i of
        // "fieldnames".
        List<String> csvFields = Arrays.asList(csv.getHeaders());
        List<String> recommendedMappings = getDataBaseMappingFromFieldNames(csvFields, csvMapping.getFieldNameMappings());
        ret.put("fieldnames", csvFields);
        ret.put("mappings", recommendedMappings);
        ret.put("dbFields", csvMapping.getDbFields());

        Map<String, String> translations = getTranslationsForFieldNames(orgId, csvMapping, sourceBundle);
        ret.put("descriptions", translations);
        return ret;
    }

    /**
     * Returns a string map which assigns all created FieldName of the given ImportMapping translated descriptions
     * for the fields.
     *
     * @param mapping Mapping of fiel name descriptions and keys.
     * @param sourceBundle Theme to be used in order to retrieve the labels to translate.
     * @return Map of field names to field name descriptions.
     */
    private final Map<String, String> getTranslationsForFieldNames(@NotNull Long orgId, CsvMapping mapping, @Nullable String sourceBundle) {
        Objects.requireNonNull(orgId, "CSVImportService: Cannot getTranslationsForFieldNames: orgId is null");

        if (CollectionUtils.isEmpty(mapping.getDbFields())) {
            return Collections.emptyMap();
        }

        OrgTheme theme = OrgThemeService.getOrgTheme(orgId);
        Map<String, String> translationMap = new HashMap<>();

        for (String dbField : mapping.getDbFields()) {
            String key = mapping.getDescriptions().get(dbField);
            // A db field without a description key maps to null instead of being left out.
            String trans = (key != null ? theme.translate(key, sourceBundle) : null);
            translationMap.put(dbField, trans);
        }

        return translationMap;
    }

    /**
     * Returns the mappings from the field names to the internal DB fields.
     *
     * @param fieldNames Fields description
     * @param fieldMappings Mapping of field names to appropriate DB description.
     * @return List of DB field names which match the given field names.
     */
    private static List<String> getDataBaseMappingFromFieldNames(@Nullable List<String> fieldNames, @NotNull Map<String, String> fieldMappings) {
        Objects.requireNonNull(fieldMappings, "CSVImportService: Cannot getDataBaseMappingFromFieldNames: fieldNameMappings is null");

        if (fieldNames == null) {
            return Collections.emptyList();
        }

        // Headers are lowercased before the lookup, so keys of fieldMappings must be lowercase.
        // Unmatched headers yield "" and keep the list the same length as fieldNames.
        return fieldNames.stream()
            .map(fieldName -> fieldMappings.getOrDefault(fieldName.toLowerCase(), ""))
            .collect(Collectors.toList());
    }
}
