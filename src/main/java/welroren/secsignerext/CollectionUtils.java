package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Null-safe helpers for collections and maps: a null collection counts as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    // ------------------------------------------------------------------ tests and sizes

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isEmptyCollection(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean hasAny(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmptyMap(Map<?, ?> m) {
        return isEmpty(m);
    }

    public static boolean isMapEmpty(Map<?, ?> m) {
        return isEmpty(m);
    }

    public static boolean isMapNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean hasEntries(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    public static int sizeOf(Collection<?> c) {
        return size(c);
    }

    public static int count(Collection<?> c) {
        return size(c);
    }

    // ------------------------------------------------------------------ elements

    /** The first element in iteration order, or null for an empty collection. */
    public static <T> T getFirst(Collection<T> c) {
        return isEmpty(c) ? null : c.iterator().next();
    }

    public static <T> T first(Collection<T> c) {
        return getFirst(c);
    }

    public static <T> T firstElement(Collection<T> c) {
        return getFirst(c);
    }

    public static <T> T firstOrNull(Collection<T> c) {
        return getFirst(c);
    }

    /** The only element, null for an empty list; more than one element is an error. */
    public static <T> T getSingleElement(List<T> list) {
        if (isEmpty(list)) {
            return null;
        }
        if (list.size() > 1) {
            throw new IllegalStateException("Expected at most one element, but found " + list.size() + ".");
        }
        return list.get(0);
    }

    // ------------------------------------------------------------------ creation

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> List<T> toList(T... items) {
        return asList(items);
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return asSet(items);
    }

    @SafeVarargs
    public static <T> Set<T> toSet(T... items) {
        return asSet(items);
    }

    public static <T> Set<T> toSet(Collection<T> c) {
        return c == null ? new LinkedHashSet<>() : new LinkedHashSet<>(c);
    }

    /** The integers from start (inclusive) to end (exclusive). */
    public static List<Integer> range(int start, int end) {
        List<Integer> result = new ArrayList<>(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            result.add(i);
        }
        return result;
    }

    public static List<Integer> singletonList(int value) {
        return Collections.singletonList(value);
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /** A new list with the elements in reverse order; empty for null. */
    public static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(emptyIfNull(list));
        Collections.reverse(copy);
        return copy;
    }

    public static <T> List<T> nullToEmpty(List<T> list) {
        return emptyIfNull(list);
    }

    public static <T> List<T> nullToEmptyList(List<T> list) {
        return emptyIfNull(list);
    }

    public static <T> List<T> copyList(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** A copy of the map with copies of its lists, so that changing the copy leaves the original alone. */
    public static <K, V> Map<K, List<V>> copyMap(Map<K, List<V>> map) {
        Map<K, List<V>> result = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((k, v) -> result.put(k, v == null ? null : new ArrayList<>(v)));
        }
        return result;
    }

    public static List<String> toStrings(Collection<?> c) {
        return c == null ? new ArrayList<>() : c.stream().map(String::valueOf).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ combination

    /** The elements of a that are not in b, in the order of a. */
    public static <T> Set<T> difference(Collection<T> a, Collection<?> b) {
        Set<T> result = toSet(a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /** The elements of a followed by those of b that a does not contain. */
    public static <T> List<T> merge(List<T> a, List<T> b) {
        return union(a, b);
    }

    public static <T> Set<T> merge(Set<T> a, Set<T> b) {
        return union(a, b);
    }

    /**
     * The elements of a followed by those of b for which a holds no element the comparator finds
     * equal (an own entry replaces an inherited one); without comparator as {@link #merge(List, List)}.
     */
    public static <T> List<T> merge(List<T> a, List<T> b, Comparator<? super T> sameEntry) {
        if (sameEntry == null) {
            return merge(a, b);
        }
        List<T> result = copyList(a);
        if (b != null) {
            for (T item : b) {
                if (result.stream().noneMatch(own -> sameEntry.compare(own, item) == 0)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * The elements of a followed by those of b whose key (given by the mapper) no element of a has,
     * sorted by the comparator when one is given.
     */
    public static <T, R> List<T> merge(List<T> a, List<T> b, Function<? super T, R> key, Comparator<? super T> order) {
        List<T> result;
        if (key == null) {
            result = merge(a, b);
        } else {
            result = copyList(a);
            Set<R> ownKeys = new LinkedHashSet<>();
            for (T own : result) {
                ownKeys.add(key.apply(own));
            }
            if (b != null) {
                for (T item : b) {
                    if (!ownKeys.contains(key.apply(item))) {
                        result.add(item);
                    }
                }
            }
        }
        if (order != null) {
            result.sort(order);
        }
        return result;
    }

    public static <T> List<T> union(List<T> a, List<T> b) {
        List<T> result = copyList(a);
        if (b != null) {
            for (T item : b) {
                if (!result.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> Set<T> union(Set<T> a, Set<T> b) {
        Set<T> result = toSet(a);
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }

    /** The elements of a that match an element of b. */
    public static <T> List<T> matchingPairs(List<T> a, List<T> b, BiPredicate<T, T> matches) {
        List<T> result = new ArrayList<>();
        if (a != null && b != null) {
            for (T x : a) {
                if (b.stream().anyMatch(y -> matches.test(x, y))) {
                    result.add(x);
                }
            }
        }
        return result;
    }

    /** The elements in chunks of at most size elements, in iteration order. */
    public static <T> List<Set<T>> partition(Collection<T> c, int size) {
        if (size < 1) {
            throw new IllegalArgumentException("The chunk size must be positive: " + size);
        }
        List<Set<T>> chunks = new ArrayList<>();
        Set<T> chunk = null;
        if (c != null) {
            for (T item : c) {
                if (chunk == null || chunk.size() == size) {
                    chunk = new LinkedHashSet<>();
                    chunks.add(chunk);
                }
                chunk.add(item);
            }
        }
        return chunks;
    }

    public static String join(Collection<?> c, String separator) {
        return c == null ? "" : c.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    // ------------------------------------------------------------------ changes in place

    /** Empties the collection and returns it (null stays null). */
    public static <C extends Collection<?>> C clear(C c) {
        if (c != null) {
            c.clear();
        }
        return c;
    }

    public static <C extends Collection<?>> C clearAll(C c) {
        return clear(c);
    }

    public static <T> void forEach(Collection<T> c, Consumer<? super T> action) {
        if (c != null) {
            c.forEach(action);
        }
    }

    /** Applies release to each element, then empties the collection. */
    public static <T> void releaseAll(Collection<T> c, Consumer<? super T> release) {
        forEach(c, release);
        clear(c);
    }

    /** Removes repeated elements from the list, keeping the first of each, and returns it. */
    public static <T> List<T> removeDuplicates(List<T> list) {
        if (list != null) {
            Set<T> unique = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(unique);
        }
        return list;
    }
}
