/*
 * Immutable holder of three values of independent types. equals compares the components one by one
 * with Objects.equals, so null matches null, and hashCode combines the same three values so that
 * it agrees with equals.
 */
package welroren.secsignerext;

import java.util.Objects;

/**
 * An immutable triple of values; any may be null.
 */
public class Triple<A, B, C> {

    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
        return new Triple<>(first, second, third);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test cannot see type arguments, so two Triples with equal components are
        // equal whatever their declared generic types.
        return o instanceof Triple && Objects.equals(first, ((Triple<?, ?, ?>) o).first)
                && Objects.equals(second, ((Triple<?, ?, ?>) o).second) && Objects.equals(third, ((Triple<?, ?, ?>) o).third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
