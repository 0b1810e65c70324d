/*
 * Delegates the null-or-empty check to StringUtil.
 */
package welroren.secsignerext;

/**
 * Text checks.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isNullOrEmpty(String text) {
        return StringUtil.isNullOrEmpty(text);
    }
}
