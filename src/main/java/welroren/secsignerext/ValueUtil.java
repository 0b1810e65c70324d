package welroren.secsignerext;

/**
 * Checks of optional flag values: an unset flag counts as empty, like false.
 */
public final class ValueUtil {

    private ValueUtil() {
    }

    /** Whether the flag is unset or false. */
    public static boolean isEmpty(Boolean value) {
        return ObjectUtils.isNotTrue(value);
    }

    /** Whether the flag is set and true. */
    public static boolean isNotEmpty(Boolean value) {
        return ObjectUtils.isTrue(value);
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return ObjectUtils.defaultIfNull(value, defaultValue);
    }
}
