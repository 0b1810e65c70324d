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

    private PersonDataTypeConstants() {
    }

    /** The name of a value type, e.g. "String" for STRING_TYPE; null for an unknown type. */
    public static String getName(Integer dataTypeId) {
        final String[] names = { "Undefined", "String", "Boolean", "Numeric", "Date", "Choice" };
        return dataTypeId == null || dataTypeId < 0 || dataTypeId >= names.length ? null : names[dataTypeId];
    }
}
