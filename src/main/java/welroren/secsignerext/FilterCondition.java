package welroren.secsignerext;

import java.util.Objects;

/**
 * One filter of a portfolio list: the filtered attribute's key and the value it must have. Two
 * conditions with the same key and value are equal, so a set holds each filter once.
 *
 * @param <T> type of the value
 */
public final class FilterCondition<T> {

    private final String key;
    private final T value;

    public FilterCondition(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FilterCondition
                && Objects.equals(key, ((FilterCondition<?>) other).key)
                && Objects.equals(value, ((FilterCondition<?>) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
