/*
 * Wraps a list of plain Java values as a JSON array, with every read going through toList, which
 * casts the value held by JsonValue. get wraps only containers, getValue wraps any element through
 * of, and getObject and getArray check the element's type first. length, getElement, getJsonObject
 * and getStrings only delegate.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JSON array over a list of plain Java values (see JsonValue). Iterating it gives the plain values.
 */
public class JsonArray extends JsonValue implements Iterable<Object> {

    public JsonArray(List<Object> elements) {
        // A null list becomes a new empty ArrayList, so toList never returns null.
        super(elements == null ? new ArrayList<Object>() : elements);
    }

    @SuppressWarnings("unchecked")
    public List<Object> toList() {
        return (List<Object>) value;
    }

    public int size() {
        return toList().size();
    }

    public int length() {
        return size();
    }

    @Override
    public Iterator<Object> iterator() {
        return toList().iterator();
    }

    /** The element: objects and arrays as JsonObject and JsonArray, scalars plain. */
    public <T> T get(int index) {
        return wrapContainer(toList().get(index));
    }

    public JsonValue getValue(int index) {
        return of(toList().get(index));
    }

    public JsonValue getElement(int index) {
        return getValue(index);
    }

    public JsonObject getObject(int index) throws JsonException {
        Object v = toList().get(index);
        // A null element passes this check and goes to of unchanged; any other non-map element,
        // such as a number, throws JsonException.
        if (v != null && !(v instanceof Map)) {
            throw new JsonException("The JSON array element " + index + " is no object but " + JsonWriter.toJson(v));
        }
        return (JsonObject) of(v);
    }

    public JsonObject getJsonObject(int index) throws JsonException {
        return getObject(index);
    }

    public JsonArray getArray(int index) throws JsonException {
        Object v = toList().get(index);
        if (v != null && !(v instanceof List)) {
            throw new JsonException("The JSON array element " + index + " is no array but " + JsonWriter.toJson(v));
        }
        return (JsonArray) of(v);
    }

    /** The elements as texts: strings as they are, other values in their JSON form. */
    public List<String> toStringList() {
        List<String> result = new ArrayList<>(size());
        for (Object v : toList()) {
            // A null element stays null instead of becoming text, so the result keeps one entry
            // per element.
            result.add(v == null || v instanceof String ? (String) v : JsonWriter.toJson(v));
        }
        return result;
    }

    public List<String> getStrings() {
        return toStringList();
    }

    public void addAll(JsonArray other) {
        // Appends to this array's own underlying list, so whoever holds that list sees the added
        // elements.
        toList().addAll(other.toList());
    }
}
