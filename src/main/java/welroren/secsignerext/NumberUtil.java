package welroren.secsignerext;

/**
 * Null-safe checks and conversions of numbers.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    public static boolean isGreaterZero(Long value) {
        return value != null && value > 0;
    }

    public static boolean isNullOrZero(Long value) {
        return value == null || value == 0;
    }

    /** The value, or the default when it is null. */
    public static int toInt(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }
}
