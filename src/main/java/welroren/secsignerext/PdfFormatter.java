/*
 * Turns PDF values and form fields into readable text. Values that are a PdfObject or
 * PdfIndirectObject write their own PDF syntax into a byte buffer, which is then decoded to a
 * String. Any other value falls back to toString, and a null value or field prints as "null".
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Prints PDF values in PDF syntax for messages and logs.
 */
public final class PdfFormatter {

    private PdfFormatter() {
    }

    public static String format(PdfValue2 value) {
        if (value == null) {
            return "null";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (value instanceof PdfObject) {
                ((PdfObject) value).writeTo(out, null);
            } else if (value instanceof PdfIndirectObject) {
                ((PdfIndirectObject) value).writeTo(out, null);
            } else {
                return value.toString();
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary bytes in the written syntax
            // never fail to decode.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // If writing fails, the class name, object number and generation still give the caller
            // a label to show.
            return value.getClass().getSimpleName() + " " + value.getObjectNumber() + " "
                    + value.getGeneration();
        }
    }

    public static String format(PdfFormField field) {
        if (field == null) {
            return "null";
        }
        // String concatenation prints any null getter result as "null".
        return "name=" + field.getFieldName() + ", type=" + field.getFieldType() + ", value="
                + field.getValue() + ", page=" + field.getPage() + ", rect=" + field.getRect();
    }
}
