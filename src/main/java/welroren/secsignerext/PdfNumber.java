/*
 * PDF real number stored as a double, written in plain decimal notation and compared by exact
 * value.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class PdfNumber extends AbstractPdfNumber {

    public static final PdfNumber ZERO = new PdfNumber(0f);
    public static final PdfNumber ONE = new PdfNumber(1f);

    /**
     * The float constructor widens into this field, so 0.1f is kept and written as
     * 0.10000000149011612.
     */
    private double value;

    public PdfNumber(float value) {
        this.value = value;
    }

    public PdfNumber(double value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent notation: 1.0E-7 is written as 0.00000010.
        return BigDecimal.valueOf(value).toPlainString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfNumber)) {
            return false;
        }
        // Exact double comparison, so NaN is never equal to itself here.
        return ((PdfNumber) o).value == value;
    }

    @Override
    public void writeTo(OutputStream stream, PdfCipher cipher) throws IOException {
        stream.write(toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PdfNumber copy(){
        PdfNumber result = new PdfNumber(value);
        result.setReference(objectNumber, generation);
        return result;
    }
}
