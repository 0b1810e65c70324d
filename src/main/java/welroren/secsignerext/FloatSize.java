/*
 * Immutable pair of float width and height, which can be turned into a map with the keys "width"
 * and "height".
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FloatSize {

    @NotNull
    public static final FloatSize EMPTY = new FloatSize(0, 0);
    public final float width;
    public final float height;

    /**
     * Null and the shared EMPTY instance are rejected first; any other size passes only when both
     * sides are strictly above zero, so NaN sides or a separate 0x0 instance also fail.
     */
    public static boolean isValidSize(FloatSize size) {
        if (size == null || size == EMPTY) {
            return false;
        }
        return size.width > 0 && size.height > 0;
    }

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Map<String, Float> asMap() {
        Map<String, Float> result = new HashMap<>(2);
        result.put("width", width);
        result.put("height", height);
        return result;
    }

}
