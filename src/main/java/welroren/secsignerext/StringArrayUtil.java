package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for arrays of strings, such as the attribute name lists of business objects.
 */
public final class StringArrayUtil {

    private StringArrayUtil() {
    }

    /**
     * The values without those listed in toRemove, in their order. A null array gives an empty one.
     */
    public static String[] removeAll(String[] values, String[] toRemove) {
        if (values == null) {
            return new String[0];
        }
        List<String> removed = toRemove == null ? new ArrayList<>() : Arrays.asList(toRemove);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (!removed.contains(value)) {
                result.add(value);
            }
        }
        return result.toArray(new String[0]);
    }
}
