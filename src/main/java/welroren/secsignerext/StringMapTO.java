package welroren.secsignerext;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Transfer object wrapping a map of strings.
 */
public class StringMapTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20230620001L;


    /**
     * Holds the values of the map
     */
    private final Map<String, String> values;

    /**
     * Constructs the object with the given values.
     */
    public StringMapTO(Map<String, String> values) {
        super();
        // The map is kept by reference, so later changes by the caller show through get and toMap.
        // A null map is accepted here but makes get and toMap throw.
        this.values = values;
    }

    /**
     * Retrieves a value from the map using the given key.
     * Returns null if no entry exists for this key.
     *
     * @param key to access value
     * @return the value or null
     */
    public String get(String key) {
        // Throws NullPointerException if this object was built with a null map.
        return values.get(key);
    }

    /**
     * Empty holder type.
     */
    public static class Holder {

    }

    /**
     * Returns any key of the map or null if the map is null or empty
     *
     * @return A key of the map
     */
    @Deprecated
    public String getFirstKey() {
        if (values != null) {
            // findAny gives no fixed key. Which key comes back depends on the map's iteration
            // order.
            Optional<String> firstKey = values.keySet().stream().findAny();
            if (firstKey.isPresent()) {
                return firstKey.get();
            }
        }
        return null;
    }

    /**
     * Overwrite call of base class and return the values of the underlying map.
     *
     * @param includeNullValues not used here
     * @param skipProperties    not used here
     * @param resultMap         not used here
     * @return unmodifiable view of the underlying map
     */
    @Override
    public Map<String, Object> toMap(boolean includeNullValues, String[] skipProperties, @Nullable TypedClassHolderTO resultMap) {
        // The arguments are ignored, so null values stay in the result and no property is skipped.
        // The result is a read-only view of the live map.
        return Collections.unmodifiableMap(values);
    }
}
