package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List helpers of the text layout.
 */
public final class ListHelper {

    private ListHelper() {
    }

    /** A modifiable list of the array's elements (empty for null). */
    public static List<String> asList(String[] values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }
}
