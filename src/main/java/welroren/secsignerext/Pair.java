package welroren.secsignerext;

import java.util.Objects;

/**
 * An immutable pair of values; either may be null. For a named datum the first is also read as
 * name and the second as data.
 */
public final class Pair<A, B> {

    private static final Pair<?, ?> EMPTY = new Pair<>(null, null);

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    /** The pair of two nulls. */
    @SuppressWarnings("unchecked")
    public static <A, B> Pair<A, B> empty() {
        return (Pair<A, B>) EMPTY;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public A getName() {
        return first;
    }

    public B getData() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
