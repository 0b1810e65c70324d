package welroren.secsignerext;

import java.util.Objects;

/**
 * A pair of values for subclassing, e.g. as a cache key. Two pairs are equal only when they are of
 * the same class and hold equal values, so keys of different kinds stay apart.
 */
public class ValuePair<A, B> {

	private final A first;
	private final B second;

	public ValuePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ValuePair<?, ?> other = (ValuePair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
