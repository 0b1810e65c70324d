/*
 * Wraps a PDF boolean that writes itself as the token true or false. valueOf hands out the shared
 * TRUE and FALSE instances, but the public constructor can still create new ones. For that reason
 * equals compares the wrapped value rather than identity, and hashCode follows it.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class PdfBoolean extends PdfObject {

    @NotNull
    public static final PdfBoolean TRUE = new PdfBoolean(true);
    @NotNull
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    private boolean value;

    @NotNull
    public static PdfBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    @Override
    public void writeTo(
        final OutputStream out,
        final PdfCipher decipher) throws IOException {

        // The cipher is not used; the bytes are the plain words that Boolean.toString gives.
        out.write(Boolean.toString(value).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PdfBoolean copy() {
        PdfBoolean result = new PdfBoolean(this.value);
        // The copy keeps the object and generation numbers of the source.
        result.setReference(this.objectNumber, this.generation);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj instanceof PdfBoolean) {
            return ((PdfBoolean) obj).value == this.value;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
