package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class StreamCopier {

    private StreamCopier() {
    }

    /** Copies all bytes of in to out; returns their number. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /** Same as {@link #copy(InputStream, OutputStream)}. */
    public static long copyAll(InputStream in, OutputStream out) throws IOException {
        return copy(in, out);
    }

    /** Copies at most maxBytes bytes; returns the number copied. */
    public static long copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
        return copy(in, out, maxBytes, false, null);
    }

    /** Copies exactly count bytes; throws EOFException when the stream ends before. */
    public static long copyBytes(InputStream in, OutputStream out, long count) throws IOException {
        return copy(in, out, count, true, null);
    }

    /** Copies all bytes to out (which may be null), feeding each hasher with them. */
    public static long copy(InputStream in, OutputStream out, HashAlgorithm[] hashers) throws IOException {
        return copy(in, out, -1, false, hashers);
    }

    /**
     * Copies up to maxBytes bytes (all when negative) to out, which may be null, and feeds each
     * hasher with them. With exact, a stream ending before maxBytes is an EOFException. Returns
     * the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out, long maxBytes, boolean exact, HashAlgorithm[] hashers)
            throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        while (maxBytes < 0 || total < maxBytes) {
            int want = maxBytes < 0 ? buffer.length : (int) Math.min(buffer.length, maxBytes - total);
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                if (exact) {
                    throw new EOFException("The stream ended after " + total + " of " + maxBytes + " bytes.");
                }
                break;
            }
            if (out != null) {
                out.write(buffer, 0, n);
            }
            if (hashers != null) {
                for (HashAlgorithm hasher : hashers) {
                    hasher.update(buffer, 0, n);
                }
            }
            total += n;
        }
        return total;
    }

    /** Reads the stream to its end. */
    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Copies the bytes before the next occurrence of boundary to out (which may be null) and
     * consumes the boundary. Without a boundary, everything up to the end is copied. Returns the
     * number of bytes copied.
     */
    public static long copyUntilBoundary(InputStream in, OutputStream out, byte[] boundary) throws IOException {
        // failure function of the boundary (Knuth-Morris-Pratt): longest proper prefix that is also a suffix
        int[] fail = new int[boundary.length];
        for (int i = 1, k = 0; i < boundary.length; i++) {
            while (k > 0 && boundary[i] != boundary[k]) {
                k = fail[k - 1];
            }
            if (boundary[i] == boundary[k]) {
                k++;
            }
            fail[i] = k;
        }
        ByteArrayOutputStream pending = new ByteArrayOutputStream(8192);
        long total = 0;
        int matched = 0;
        int b;
        while ((b = in.read()) >= 0) {
            while (matched > 0 && b != (boundary[matched] & 0xff)) {
                // the bytes that can no longer start a match are content
                int keep = fail[matched - 1];
                pending.write(boundary, 0, matched - keep);
                matched = keep;
            }
            if (b == (boundary[matched] & 0xff)) {
                matched++;
                if (matched == boundary.length) {
                    return total + flush(pending, out);
                }
            } else {
                pending.write(b);
            }
            if (pending.size() >= 8192) {
                total += flush(pending, out);
            }
        }
        pending.write(boundary, 0, matched);
        return total + flush(pending, out);
    }

    private static long flush(ByteArrayOutputStream pending, OutputStream out) throws IOException {
        int n = pending.size();
        if (out != null) {
            pending.writeTo(out);
        }
        pending.reset();
        return n;
    }
}
