package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * A JSON value as read by JsonParser. Objects and arrays are JsonObject and JsonArray, true and
 * false JsonBoolean, numbers JsonNumber; strings are plain JsonValues. The wrapped value is the
 * plain Java form: Map, List, String, Long, BigInteger, Double, Boolean or null.
 */
public class JsonValue {

    protected final Object value;

    protected JsonValue(Object value) {
        this.value = value;
    }

    /** The wrapper of a plain Java value; null stays null. */
    @SuppressWarnings("unchecked")
    public static JsonValue of(Object value) {
        if (value == null || value instanceof JsonValue) {
            return (JsonValue) value;
        }
        if (value instanceof Map) {
            return new JsonObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return new JsonArray((List<Object>) value);
        }
        if (value instanceof Boolean) {
            return new JsonBoolean((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonNumber((Number) value);
        }
        return new JsonValue(value);
    }

    /** Containers wrapped, scalars plain, as JsonObject.get and JsonArray.get return them. */
    @SuppressWarnings("unchecked")
    static <T> T wrapContainer(Object value) {
        return (T) (value instanceof Map || value instanceof List ? of(value) : value);
    }

    /** The text of a string value; any other value is an error. */
    public String asString() throws JsonException {
        if (!(value instanceof String)) {
            throw new JsonException("The JSON value is no string but " + JsonWriter.toJson(value));
        }
        return (String) value;
    }

    public String toJsonString() {
        return JsonWriter.toJson(value);
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonValue && java.util.Objects.equals(value, ((JsonValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
