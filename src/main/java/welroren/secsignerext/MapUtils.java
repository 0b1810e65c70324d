package welroren.secsignerext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe typed access to the plain maps that requests, JSON and the DAOs produce. Methods with
 * several keys take the value of the first key present; methods with a String[] path go down the
 * nested maps along it. A missing map or key gives null (false, empty) rather than an error.
 */
public final class MapUtils {

    private MapUtils() {
    }

    // ------------------------------------------------------------------ tests

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /** Whether the key has a non-null value. */
    public static boolean isPresent(Map<?, ?> map, String key) {
        return map != null && map.get(key) != null;
    }

    public static boolean isAnyPresent(Map<?, ?> map, String... keys) {
        return firstKey(map, keys) != null;
    }

    /** Whether the key has a value other than null and blank text. */
    public static boolean hasValue(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v != null && !(v instanceof String && ((String) v).isBlank());
    }

    public static boolean isBlankValue(Map<?, ?> map, String key) {
        return !hasValue(map, key);
    }

    /** Whether the value is Boolean true or the text "true" (any case). */
    public static boolean isTrue(Map<?, ?> map, String key) {
        return Boolean.TRUE.equals(getOptionalBoolean(map, key));
    }

    public static boolean isFlagSet(Map<?, ?> map, String key) {
        return isTrue(map, key);
    }

    public static boolean getBoolean(Map<?, ?> map, String key) {
        return isTrue(map, key);
    }

    public static boolean getBooleanValue(Map<?, ?> map, String key) {
        return isTrue(map, key);
    }

    /** The value as Boolean (also from "true"/"false" text and numbers, 0 being false); null if missing. */
    public static Boolean getOptionalBoolean(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : (Boolean) ObjectUtils.convert(v, Boolean.class);
    }

    /** Whether both maps have equal values for all the keys (numbers and texts compared by their text). */
    public static boolean keysMatch(Map<?, ?> a, Map<?, ?> b, List<String> keys) {
        for (String key : keys) {
            Object x = a == null ? null : a.get(key);
            Object y = b == null ? null : b.get(key);
            if (!Objects.equals(x, y) && (x == null || y == null || !x.toString().equals(y.toString()))) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ values

    /** The value of the key, cast to what the caller expects. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<?, ?> map, String key) {
        return map == null ? null : (T) map.get(key);
    }

    public static <T> T get(Map<?, ?> map, String key) {
        return getValue(map, key);
    }

    /** The value at the path of nested map keys. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<?, ?> map, String[] path) {
        Object v = map;
        for (String key : path) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map<?, ?>) v).get(key);
        }
        return (T) v;
    }

    public static <T> T getValues(Map<?, ?> map, String[] path) {
        return getValue(map, path);
    }

    /** The value at a dotted path such as "a.b.c". */
    public static <T> T getValueByPath(Map<?, ?> map, String path) {
        return getValue(map, path.split("\\."));
    }

    /** The value of the first of the keys that has one. */
    @SuppressWarnings("unchecked")
    public static <T> T getFirstValue(Map<?, ?> map, String... keys) {
        String key = firstKey(map, keys);
        return key == null ? null : (T) map.get(key);
    }

    public static <T> T firstValue(Map<?, ?> map, String... keys) {
        return getFirstValue(map, keys);
    }

    public static <T> T firstPresent(Map<?, ?> map, String... keys) {
        return getFirstValue(map, keys);
    }

    public static <T> T getMapValue(Map<?, ?> map, String key) {
        return getValue(map, key);
    }

    /** Removes the key and returns its value. */
    @SuppressWarnings("unchecked")
    public static <T> T extractKeys(Map<?, ?> map, String key) {
        return map == null ? null : (T) map.remove(key);
    }

    /** The value as text (other values by toString()); null if missing. */
    public static String getString(Map<?, ?> map, String... keys) {
        Object v = getFirstValue(map, keys);
        return v == null ? null : v.toString();
    }

    public static String getFirstString(Map<?, ?> map, String... keys) {
        return getString(map, keys);
    }

    public static String getStringValue(Map<?, ?> map, String key) {
        return getString(map, key);
    }

    public static Long getLong(Map<?, ?> map, String... keys) {
        return ObjectUtils.toLong(getFirstValue(map, keys));
    }

    public static Long getLongValue(Map<?, ?> map, String key) {
        return getLong(map, key);
    }

    public static Integer getInteger(Map<?, ?> map, String key) {
        return ObjectUtils.toInteger(map == null ? null : map.get(key));
    }

    public static Integer getInt(Map<?, ?> map, String[] path) {
        return ObjectUtils.toInteger(getValue(map, path));
    }

    /** The value as number: numbers as they are, texts as Long. */
    public static Number getNumber(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null || v instanceof Number ? (Number) v : ObjectUtils.toLong(v);
    }

    /** The value as Date: a Date, a number of milliseconds, or text "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd". */
    public static Date getDate(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("The value of '" + key + "' is no date: " + s, e);
        }
    }

    // ------------------------------------------------------------------ lists and maps

    /** The list of the first key present; a single value counts as a list of one. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<?, ?> map, String... keys) {
        Object v = getFirstValue(map, keys);
        if (v == null) {
            return null;
        }
        if (v instanceof List) {
            return (List<T>) v;
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<T>) v);
        }
        if (v instanceof Object[]) {
            return new ArrayList<>(java.util.Arrays.asList((T[]) v));
        }
        return new ArrayList<>(Collections.singletonList((T) v));
    }

    public static List<Map<String, Object>> getMapList(Map<?, ?> map, String key) {
        List<Map<String, Object>> list = getList(map, key);
        return list == null ? new ArrayList<>() : list;
    }

    public static List<Map<String, Object>> getListFromMap(Map<?, ?> map, String key) {
        return getMapList(map, key);
    }

    /** The values of the list (or of the comma-separated text) as texts; empty if missing. */
    public static List<String> getStringListFromMap(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        List<String> result = new ArrayList<>();
        if (v instanceof String) {
            result.addAll(StringUtil.split((String) v, ","));
        } else if (v != null) {
            for (Object o : getList(map, key)) {
                result.add(o == null ? null : o.toString());
            }
        }
        return result;
    }

    public static List<String> getListValues(Map<?, ?> map, String key) {
        return getStringListFromMap(map, key);
    }

    public static List<Long> getLongList(Map<?, ?> map, String key) {
        List<Long> result = new ArrayList<>();
        for (String s : getStringListFromMap(map, key)) {
            result.add(ObjectUtils.toLong(s));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** The nested map of the key, which may be stored as the number or as its text. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, int key) {
        Object v = map == null ? null : map.containsKey(key) ? map.get(key) : map.get(String.valueOf(key));
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<?, ?> map, String[] path) {
        Object v = getValue(map, path);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    public static Map<String, Object> getNestedMap(Map<?, ?> map, String... path) {
        return getMap(map, path);
    }

    public static Map<String, Object> getSubMap(Map<?, ?> map, String[] path) {
        return getMap(map, path);
    }

    /**
     * Puts the value under the key unless it is null, in which case the map keeps the value it
     * already has. Returns the map.
     */
    public static <K, V> Map<K, V> putOrDefault(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
        return map;
    }

    /** The nested map of the key with its values as texts. */
    public static Map<String, String> getStringMap(Map<?, ?> map, String key) {
        Map<String, Object> m = getMap(map, key);
        if (m == null) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        m.forEach((k, v) -> result.put(k, v == null ? null : v.toString()));
        return result;
    }

    /**
     * The entries of the map under the prefix: the nested map of that key, or else the entries whose
     * key starts with the prefix and a separator ('.', '_', '-' or '['), with prefix, separator and a
     * closing ']' removed from the key.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> pickKeys(Map<?, ?> map, String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (map == null) {
            return result;
        }
        if (map.get(prefix) instanceof Map) {
            result.putAll((Map<String, Object>) map.get(prefix));
            return result;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (k.length() > prefix.length() + 1 && k.startsWith(prefix) && ".-_[".indexOf(k.charAt(prefix.length())) >= 0) {
                result.put(StringUtil.removeTrailing(k.substring(prefix.length() + 1), "]"), e.getValue());
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ building

    /** A map of keys[i] to values[i]. */
    public static <V> Map<String, V> buildMap(String[] keys, V[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException(keys.length + " keys but " + values.length + " values");
        }
        Map<String, V> result = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            result.put(keys[i], values[i]);
        }
        return result;
    }

    public static <K, V> Map<K, V> copy(Map<K, V> map) {
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    /** A copy with the values as texts (null stays null). */
    public static Map<String, String> copyOf(Map<?, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return result;
    }

    public static <K, V> Map<K, V> toUnmodifiable(Map<K, V> map) {
        return Collections.unmodifiableMap(copy(map));
    }

    /** A new map of the entries of a, then those of b (b wins for keys in both). */
    public static <K, V> Map<K, V> merge(Map<K, V> a, Map<K, V> b) {
        Map<K, V> result = copy(a);
        if (b != null) {
            result.putAll(b);
        }
        return result;
    }

    /** The map with keys and values as texts; null values become "". */
    public static Map<String, String> toStringMap(Map<?, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put(String.valueOf(k), v == null ? "" : v.toString()));
        }
        return result;
    }

    /**
     * The map with each key wrapped in '%' ("name" becomes "%name%") and the values as texts (null
     * stays null), for template replacement; typed as the caller's map of texts or of objects.
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> toPlaceholders(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put("%" + k + '%', v == null ? null : v.toString()));
        }
        return (Map<String, V>) result;
    }

    public static <V> Map<String, V> wrapKeys(Map<?, ?> map) {
        return toPlaceholders(map);
    }

    /** Placeholders with text values, null values as "" and of a String[] its first value. */
    public static Map<String, String> toPatternMap(Map<?, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put("%" + k + '%', v == null ? "" : v instanceof String[] ? (((String[]) v).length == 0 ? "" : StringUtil.nullToEmpty(((String[]) v)[0])) : v.toString()));
        }
        return result;
    }

    /** Adds the data to the target as placeholders ("%key%") with text values, null values as none. */
    public static Map<String, String> mergeInto(Map<String, String> target, Map<?, ?> data, String none) {
        if (data != null) {
            data.forEach((k, v) -> target.put("%" + k + '%', v == null ? none : v.toString()));
        }
        return target;
    }

    /**
     * The map values under the keys "0", "1", ... in index order, as a posted JSON array arrives;
     * the values that are no maps are left out, and the list ends at the first missing index.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> toList(Map<?, ?> indexedMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (indexedMap != null) {
            for (int i = 0; indexedMap.containsKey(String.valueOf(i)); i++) {
                Object value = indexedMap.get(String.valueOf(i));
                if (value instanceof Map) {
                    list.add((Map<String, Object>) value);
                }
            }
        }
        return list;
    }

    /** A new modifiable map holding the one entry. */
    public static Map<String, Object> singleEntry(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String firstKey(Map<?, ?> map, String... keys) {
        if (map != null && keys != null) {
            for (String key : keys) {
                if (map.get(key) != null) {
                    return key;
                }
            }
        }
        return null;
    }
}
