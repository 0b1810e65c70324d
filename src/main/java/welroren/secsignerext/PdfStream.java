/*
 * Byte input over a slice of an array that supports seek, mark/reset and one-byte unread, using
 * absolute offsets into the array. read() keeps advancing even past end, so unread() always
 * reverses the last read. Reads at or after end return -1.
 */
package welroren.secsignerext;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Random-access byte input over a part of a byte array. Offsets are absolute positions in the
 * array, so byte ranges found while parsing point straight into the document data.
 */
public class PdfStream extends InputStream {

    protected final byte[] buffer;
    protected int position;
    protected final int end;
    private int markPosition;

    public PdfStream(byte[] buffer, int offset, int end) {
        this.buffer = buffer;
        this.position = Math.max(0, offset);
        this.end = Math.min(end, buffer.length);
        this.markPosition = this.position;
    }

    public PdfStream(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    @Override
    public int read() {
        if (position >= end) {
            // Advancing even at end keeps read and unread symmetric: PdfLexer reads -1 at end,
            // calls unread, and lands back on end.
            position++;
            return -1;
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (position >= end) {
            // A zero-length request returns 0 rather than -1, as the InputStream contract asks.
            return len == 0 ? 0 : -1;
        }
        int n = Math.min(len, end - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    public void readFully(byte[] b) throws EOFException {
        // Checks the remaining count first, so an EOFException leaves position unchanged.
        if (end - position < b.length) {
            throw new EOFException("Only " + (end - position) + " of " + b.length + " bytes left");
        }
        read(b, 0, b.length);
    }

    /** Steps one byte back, undoing the last read(). */
    public void unread() {
        // Stops at array index 0, not at the slice's starting offset.
        if (position > 0) {
            position--;
        }
    }

    @Override
    public int available() {
        return Math.max(0, end - position);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        markPosition = position;
    }

    @Override
    public void reset() {
        position = markPosition;
    }

    public void seek(long offset) {
        // The position is not clamped; a position past end makes read return -1.
        position = (int) offset;
    }

    @Override
    public long skip(long n) {
        // The step is clamped to 0..remaining, so a position past end skips nothing.
        int step = (int) Math.max(0, Math.min(n, end - position));
        position += step;
        return step;
    }

    public int getOffset() {
        return position;
    }

    public int getPosition() {
        return position;
    }

    public int getEnd() {
        return end;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
