/*
 * Static helpers for sizes, conversion, joining and byte-array work. Most treat a null array as
 * empty, but concat, toLongArray, replaceBytes, padTo and readInt dereference their arguments
 * directly. The byte search helpers share the private indexOf scan, which replaceBytes runs
 * repeatedly to splice in replacements, and padTo backs copyOfLength and padLeft.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Null-safe helpers for arrays, most of them for byte arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    // ------------------------------------------------------------------ sizes

    /** The length of any array; 0 for null. */
    public static int length(Object array) {
        // Array.getLength accepts arrays of any component type, primitive ones such as int[]
        // included, hence the Object parameter; a non-array argument makes it throw
        // IllegalArgumentException.
        return array == null ? 0 : Array.getLength(array);
    }

    /**
     * Alias of length.
     */
    public static int getLength(Object array) {
        return length(array);
    }

    /**
     * Alias of length.
     */
    public static int lengthOf(Object array) {
        return length(array);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return isEmpty(array);
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /**
     * Returns the same array so the call can be chained; null counts as empty and is rejected too.
     */
    public static <T> T[] requireNonEmpty(T[] array) {
        if (isEmpty(array)) {
            throw new IllegalArgumentException("The array must not be empty.");
        }
        return array;
    }

    public static int max(int... values) {
        // With no values the stream is empty and orElseThrow throws NoSuchElementException.
        return Arrays.stream(values).max().orElseThrow();
    }

    // ------------------------------------------------------------------ conversion

    public static <T> List<T> toList(T[] array) {
        // Copies into an ArrayList so the result can grow, unlike the fixed-size view of
        // Arrays.asList; null gives an empty list.
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    public static Set<Integer> toSet(int[] values) {
        // LinkedHashSet keeps first-occurrence order and drops duplicates: {3, 1, 3} gives [3, 1].
        Set<Integer> result = new LinkedHashSet<>();
        if (values != null) {
            for (int v : values) {
                result.add(v);
            }
        }
        return result;
    }

    /** Null when a value is no number. */
    public static Long[] toLongArray(String[] values) {
        // The whole result is dropped on the first bad entry: {"1", " 2 ", "x"} gives null, while
        // {"1", " 2 "} gives [1, 2] because each value is trimmed first.
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                result[i] = Long.valueOf(values[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ joining

    public static <T> T[] concat(T[] a, T[] b) {
        // Arrays.copyOf keeps the runtime component type of a, so b's elements must fit it or
        // arraycopy throws ArrayStoreException; a = [x, y], b = [z] gives length 3 with z at index
        // 2.
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static <T> T[] combine(T[] a, T[] b) {
        return concat(a, b);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // ------------------------------------------------------------------ byte arrays

    public static boolean equals(byte[] a, byte[] b) {
        // Arrays.equals is true for two nulls and false when only one is null.
        return Arrays.equals(a, b);
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Whether a[aOffset, aOffset + aLength) equals b[bOffset, bOffset + bLength); false if out of bounds. */
    public static boolean regionEquals(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
        // Bounds are checked up front so an out-of-range region gives false instead of the
        // exception Arrays.equals would throw; regions of different lengths never match.
        if (a == null || b == null || aOffset < 0 || bOffset < 0 || aOffset + aLength > a.length || bOffset + bLength > b.length) {
            return false;
        }
        return Arrays.equals(a, aOffset, aOffset + aLength, b, bOffset, bOffset + bLength);
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        // A prefix longer than data fails the bounds check and gives false; an empty prefix
        // matches any non-null data.
        return data != null && prefix != null && regionEquals(data, 0, prefix.length, prefix, 0, prefix.length);
    }

    /** The index of the first occurrence of needle in data, or -1. */
    public static int indexOfBytes(byte[] needle, byte[] data) {
        // The public order is needle then data, the private indexOf takes data first.
        return indexOf(data, needle, 0);
    }

    public static int findBytes(byte[] needle, byte[] data) {
        return indexOfBytes(needle, data);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The data with every occurrence of search replaced. */
    public static byte[] replaceBytes(byte[] data, byte[] search, byte[] replacement) {
        // An empty search would match at start forever without advancing, so the same array is
        // returned unchanged.
        if (search.length == 0) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int start = 0;
        // Each search resumes just past the previous match, so matches never overlap: replacing
        // [1, 1] with [9] in [1, 1, 1] gives [9, 1].
        for (int i = indexOf(data, search, 0); i >= 0; i = indexOf(data, search, start)) {
            out.write(data, start, i - start);
            out.write(replacement, 0, replacement.length);
            start = i + search.length;
        }
        // Copies the tail after the last match, or the whole data when nothing matched.
        out.write(data, start, data.length - start);
        return out.toByteArray();
    }

    /** The first maxLength bytes (all when shorter). */
    public static byte[] truncate(byte[] data, int maxLength) {
        // Returns the same array, not a copy, when nothing is cut; a negative maxLength makes
        // Arrays.copyOf throw NegativeArraySizeException.
        return data == null || data.length <= maxLength ? data : Arrays.copyOf(data, maxLength);
    }

    /**
     * The unsigned big-endian number to exactly length bytes: zeros added in front or leading zero
     * bytes removed. A number that does not fit is an error.
     */
    public static byte[] padTo(byte[] data, int length) {
        int start = 0;
        // Leading zeros are stripped only while the value is too long: [00, FF, 01] to length 2
        // drops one zero and gives [FF, 01], to length 4 gives [00, 00, FF, 01].
        while (data.length - start > length && data[start] == 0) {
            start++;
        }
        if (data.length - start > length) {
            throw new IllegalArgumentException("The value of " + (data.length - start) + " bytes does not fit into " + length + " bytes.");
        }
        byte[] result = new byte[length];
        // Right-aligns the bytes; the front stays zero from allocation.
        System.arraycopy(data, start, result, length - (data.length - start), data.length - start);
        return result;
    }

    public static byte[] copyOfLength(byte[] data, int length) {
        return padTo(data, length);
    }

    public static byte[] padLeft(byte[] data, int length) {
        return padTo(data, length);
    }

    /** The big-endian int of the four bytes at offset. */
    public static int readInt(byte[] data, int offset) {
        // Masking with 0xff stops sign extension so each byte adds 0..255: [00, 00, 01, 00] gives
        // 256. Fewer than four bytes after offset throws ArrayIndexOutOfBoundsException.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** The base64url (without padding) of a big-endian number without its sign byte, as JWK wants it. */
    public static String encodeUnsigned(byte[] signedBigEndian) {
        int start = 0;
        // Stops before the last byte so a zero value keeps one byte: [00] gives "AA", and [00, 80,
        // 01] encodes [80, 01] as "gAE".
        while (start < signedBigEndian.length - 1 && signedBigEndian[start] == 0) {
            start++;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(signedBigEndian, start, signedBigEndian.length));
    }
}
