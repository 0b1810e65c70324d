package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose values are found by either of two keys. Putting a value under a pair of keys
 * replaces the values either key stood for before, with their other keys.
 *
 * @param <K1> type of the first key
 * @param <K2> type of the second key
 * @param <V> type of the values
 */
public class DoubleKeyMap<K1, K2, V> {

    private final Map<K1, V> byFirstKey = new HashMap<>();

    private final Map<K2, V> bySecondKey = new HashMap<>();

    private final Map<K1, K2> secondKeys = new HashMap<>();

    private final Map<K2, K1> firstKeys = new HashMap<>();

    public synchronized void put(K1 firstKey, K2 secondKey, V value) {
        remove(firstKey, secondKey);
        byFirstKey.put(firstKey, value);
        bySecondKey.put(secondKey, value);
        secondKeys.put(firstKey, secondKey);
        firstKeys.put(secondKey, firstKey);
    }

    public synchronized V getByFirstKey(K1 firstKey) {
        return byFirstKey.get(firstKey);
    }

    public synchronized V getBySecondKey(K2 secondKey) {
        return bySecondKey.get(secondKey);
    }

    private void remove(K1 firstKey, K2 secondKey) {
        K2 oldSecond = secondKeys.remove(firstKey);
        if (oldSecond != null) {
            bySecondKey.remove(oldSecond);
            firstKeys.remove(oldSecond);
        }
        K1 oldFirst = firstKeys.remove(secondKey);
        if (oldFirst != null) {
            byFirstKey.remove(oldFirst);
            secondKeys.remove(oldFirst);
        }
        byFirstKey.remove(firstKey);
        bySecondKey.remove(secondKey);
    }
}
