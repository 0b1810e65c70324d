package welroren.secsignerext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object over a map of plain Java values (see JsonValue). JsonParser returns a text whose
 * root is an array as an object with the single member "array", and a root scalar as an object with
 * the single member "value".
 */
public class JsonObject extends JsonValue {

    /** Member of the root map that holds a root array. */
    public static final String ARRAY = "array";

    public JsonObject(Map<String, Object> members) {
        super(members == null ? new LinkedHashMap<String, Object>() : members);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getRootMap() {
        return (Map<String, Object>) value;
    }

    public Map<String, Object> toMap() {
        return getRootMap();
    }

    public Map<String, Object> asMap() {
        return getRootMap();
    }

    public boolean has(String key) {
        return getRootMap().containsKey(key);
    }

    public boolean contains(String key) {
        return has(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public Set<String> keySet() {
        return getRootMap().keySet();
    }

    public Set<String> keys() {
        return keySet();
    }

    /** The member: objects and arrays as JsonObject and JsonArray, scalars plain; null if missing. */
    public <T> T get(String key) {
        return wrapContainer(getRootMap().get(key));
    }

    /** The value of the only (first) member, e.g. of {"value": "x"}; null for an empty object. */
    public Object getValue() {
        return getRootMap().isEmpty() ? null : getRootMap().values().iterator().next();
    }

    /** The member as text (numbers and booleans in their JSON form, objects and arrays as JSON); null if missing. */
    public String getString(String key) {
        Object v = getRootMap().get(key);
        return v == null ? null : v instanceof String ? (String) v : JsonWriter.toJson(v);
    }

    /** The member object; null if missing or null. */
    public JsonObject getObject(String key) throws JsonException {
        return typed(key, Map.class, JsonObject.class);
    }

    public JsonObject getJsonObject(String key) throws JsonException {
        return getObject(key);
    }

    /** The member array; null if missing or null. */
    public JsonArray getArray(String key) throws JsonException {
        return typed(key, List.class, JsonArray.class);
    }

    public JsonArray getJsonArray(String key) throws JsonException {
        return getArray(key);
    }

    /** The root array of a parsed text whose root is an array; empty for any other. */
    @SuppressWarnings("unchecked")
    public JsonArray getArray() {
        Object v = getRootMap().get(ARRAY);
        return new JsonArray(v instanceof List ? (List<Object>) v : new java.util.ArrayList<>());
    }

    /** The root array as plain list, or null if the text had no root array. */
    public List<?> asList() {
        Object v = getRootMap().get(ARRAY);
        return v instanceof List ? (List<?>) v : null;
    }

    /** The objects of the root array; the object itself as the only item when the root is no array. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getItems() {
        Object v = getRootMap().get(ARRAY);
        if (getRootMap().size() == 1 && v instanceof List) {
            return (List<Map<String, Object>>) v;
        }
        return Collections.singletonList(getRootMap());
    }

    public JsonBoolean getBoolean(String key) throws JsonException {
        return typed(key, Boolean.class, JsonBoolean.class);
    }

    public JsonNumber getNumber(String key) throws JsonException {
        return typed(key, Number.class, JsonNumber.class);
    }

    private <T> T typed(String key, Class<?> plainType, Class<T> wrapperType) throws JsonException {
        Object v = getRootMap().get(key);
        if (v == null) {
            return null;
        }
        if (!plainType.isInstance(v)) {
            throw new JsonException("The JSON member '" + key + "' is no " + wrapperType.getSimpleName().substring(4).toLowerCase()
                + " but " + JsonWriter.toJson(v));
        }
        return wrapperType.cast(of(v));
    }
}
