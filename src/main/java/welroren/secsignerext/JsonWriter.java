package welroren.secsignerext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes plain Java values as JSON text: maps as objects (keys as text), collections and arrays as
 * arrays, numbers, booleans and null as such, byte arrays as Base64 strings, JsonValues as their
 * content and anything else as the string of toString(). Compact output has no white space; the
 * other form puts each member and element on its own line, indented by two spaces.
 */
public final class JsonWriter {

    private JsonWriter() {
    }

    /** Compact JSON. */
    public static String toJson(Object value) {
        return write(value, false, true);
    }

    /** JSON, indented when pretty is set. */
    public static String toJson(Object value, boolean pretty) {
        return write(value, false, !pretty);
    }

    /** JSON with the object members sorted by name when sortKeys is set, compact or indented. */
    public static String toJson(Object value, boolean sortKeys, boolean compact) {
        return write(value, sortKeys, compact);
    }

    public static String toJsonString(Object value) {
        return toJson(value);
    }

    public static String serialize(Object value) {
        return toJson(value);
    }

    public static String write(Object value) {
        return toJson(value);
    }

    public static String write(Object value, boolean pretty) {
        return toJson(value, pretty);
    }

    public static String write(Object value, boolean sortKeys, boolean compact) {
        StringBuilder sb = new StringBuilder();
        append(sb, value, sortKeys, compact ? null : "\n");
        return sb.toString();
    }

    /** Indented JSON, for texts read by people. */
    public static String writeRelaxed(Object value) {
        return write(value, false, false);
    }

    private static void append(StringBuilder sb, Object value, boolean sortKeys, String newline) {
        if (value instanceof JsonValue) {
            value = ((JsonValue) value).value;
        }
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (sortKeys) {
                Map<String, Object> sorted = new TreeMap<>();
                map.forEach((k, v) -> sorted.put(String.valueOf(k), v));
                map = sorted;
            }
            sb.append('{');
            String inner = newline == null ? null : newline + "  ";
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                if (inner != null) {
                    sb.append(inner);
                }
                sb.append('"').append(StringUtil.escapeJson(String.valueOf(e.getKey()))).append(inner == null ? "\":" : "\": ");
                append(sb, e.getValue(), sortKeys, inner);
            }
            if (!first && newline != null) {
                sb.append(newline);
            }
            sb.append('}');
        } else if (value instanceof Iterable || (value.getClass().isArray() && !(value instanceof byte[]))) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(items::add);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            sb.append('[');
            String inner = newline == null ? null : newline + "  ";
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                if (inner != null) {
                    sb.append(inner);
                }
                append(sb, items.get(i), sortKeys, inner);
            }
            if (!items.isEmpty() && newline != null) {
                sb.append(newline);
            }
            sb.append(']');
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Number) {
            boolean finite = !(value instanceof Double || value instanceof Float) || Double.isFinite(((Number) value).doubleValue());
            sb.append(finite ? value.toString() : "null");
        } else if (value instanceof byte[]) {
            sb.append('"').append(Base64.getEncoder().encodeToString((byte[]) value)).append('"');
        } else {
            sb.append('"').append(StringUtil.escapeJson(value instanceof Enum ? ((Enum<?>) value).name() : value.toString())).append('"');
        }
    }
}
