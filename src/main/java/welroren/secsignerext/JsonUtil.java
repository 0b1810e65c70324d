package welroren.secsignerext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers over plain maps as JsonParser reads them.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJson(Map<String, ?> map) {
        return JsonWriter.toJson(map);
    }

    public static String toJson(Map<String, ?> map, boolean pretty) {
        return JsonWriter.toJson(map, pretty);
    }

    public static String toJsonArray(Collection<?> items) {
        return JsonWriter.toJson(items);
    }

    /** The object at the path of member names, e.g. {"request"}; null if a member is missing or no object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObject(Map<String, Object> map, String[] path) {
        Object v = map;
        for (String key : path) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map<String, Object>) v).get(key);
        }
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** The member array; null if missing or no array. */
    public static List<?> getList(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof List ? (List<?>) v : null;
    }
}
