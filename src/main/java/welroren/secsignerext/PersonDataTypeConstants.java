package welroren.secsignerext;

/**
 * The value types of person data (PersonDataType.dataTypeId, UserSetting.datatypeId).
 */
public final class PersonDataTypeConstants {

    /** No value type chosen. */
    public static final Integer UNDEFINED = 0;

    public static final Integer STRING_TYPE = 1;

    public static final Integer BOOLEAN_TYPE = 2;

    public static final Integer NUMERIC_TYPE = 3;

    public static final Integer DATE_TYPE = 4;

    /** A value out of the type's list of choices (PersonDataChoice). */
    public static final Integer CHOICE_TYPE = 5;

    /** Text form fields: single-line text is a String value, multi-line text has its own id (DataType "multilinestring"). */
    public static final Integer TEXT = STRING_TYPE;

    public static final Integer MULTILINE_TEXT = 6;

    /** Binary form field values (FormFieldValue.binaryValue). */
    public static final Integer BINARY = 7;

    private static final String[] NAMES = { "Undefined", "String", "Boolean", "Numeric", "Date", "Choice", "multilinestring", "Binary" };

    private PersonDataTypeConstants() {
    }

    /** The name of a value type, e.g. "String" for STRING_TYPE; null for an unknown type. */
    public static String getName(Integer dataTypeId) {
        return dataTypeId == null || dataTypeId < 0 || dataTypeId >= NAMES.length ? null : NAMES[dataTypeId];
    }

    /** The type id for a type name as getName gives it (any case); null for an unknown name. */
    public static Integer toDataType(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return null;
    }

    /** The type id for a type name as getName gives it (any case); an unknown name is an error. */
    public static int getTypeId(String name) throws ServiceException {
        Integer typeId = toDataType(name);
        if (typeId == null) {
            throw new ServiceException("Unknown data type '" + name + "'.");
        }
        return typeId.intValue();
    }
}
