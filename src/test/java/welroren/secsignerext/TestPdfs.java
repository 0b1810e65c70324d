/*
 * Writes minimal PDF files by hand: a list of object bodies is numbered from 1, each byte offset
 * is recorded, and a classic cross-reference table and trailer are appended. onePage and buttons
 * supply the bodies for a text page with a text field and for a page with a radio group and a
 * check box, and write can also produce a file whose startxref points to the wrong place.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds small PDF files for the engine tests: one page with a line of Helvetica text and a text
 * field, written with a classic cross-reference table.
 */
final class TestPdfs {

    /**
     * Drawn on the page so tests can look for it in the output.
     */
    static final String TEXT = "Contract signed by the customer here";

    private TestPdfs() {
    }

    static byte[] onePage() {
        // Draws TEXT in 18 pt Helvetica at (72, 700); its length goes into the stream dictionary,
        // which is correct because every character is one byte.
        String content = "BT /F1 18 Tf 72 700 Td (" + TEXT + ") Tj ET";
        // Objects 1 to 6 are the catalog with the form, the page tree, the page, the font, the
        // content stream and the text field widget named "name"; each reference such as 4 0 R
        // relies on this order.
        return write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R] /DA (/Helv 0 Tf 0 g)"
                + " /DR << /Font << /Helv 4 0 R >> >> >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R"
                + " /Resources << /Font << /F1 4 0 R >> >> /Annots [6 0 R] >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [72 600 300 620] /P 3 0 R"
                + " /DA (/Helv 12 Tf 0 g) >>"
        }, true);
    }

    /** One page with a radio group "choice" (options A and B) and a check box "agree". */
    static byte[] buttons() {
        // Flags 49152 = 32768 + 16384 are the PDF standard's Radio and NoToggleToOff bits; the two
        // kids, 5 and 6, carry the states A and B, and object 7 is the check box with state Yes.
        return write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 7 0 R] >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Resources << >> /Annots [5 0 R 6 0 R 7 0 R] >>",
            "<< /FT /Btn /Ff 49152 /T (choice) /Kids [5 0 R 6 0 R] >>",
            "<< /Type /Annot /Subtype /Widget /Parent 4 0 R /Rect [10 10 20 20] /P 3 0 R /AS /Off"
                + " /AP << /N << /A 8 0 R /Off 8 0 R >> >> >>",
            "<< /Type /Annot /Subtype /Widget /Parent 4 0 R /Rect [30 10 40 20] /P 3 0 R /AS /Off"
                + " /AP << /N << /B 8 0 R /Off 8 0 R >> >> >>",
            "<< /Type /Annot /Subtype /Widget /FT /Btn /T (agree) /Rect [50 10 60 20] /P 3 0 R /AS /Off"
                + " /AP << /N << /Yes 8 0 R /Off 8 0 R >> >> >>",
            "<< /Length 8 >>\nstream\n0 0 1 rg\nendstream"
        }, true);
    }

    /** The objects numbered from 1, an xref table (or a wrong startxref when broken) and a trailer. */
    static byte[] write(String[] objects, boolean validXref) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 9 bytes, so the first object starts at offset 9.
        byte[] header = "%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Each offset is taken before the object is written, so it points to its "N 0 obj"
            // line as the xref entry requires.
            offsets[i] = out.size();
            // ISO-8859-1 writes each char as one byte, keeping the recorded offsets equal to byte
            // positions.
            byte[] obj = ((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1);
            out.write(obj, 0, obj.length);
        }
        int xref = out.size();
        // The subsection starts at object 0 and has n + 1 entries, since entry 0 is the free head
        // with generation 65535.
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is exactly 20 bytes: a 10-digit offset, a space, generation 00000, a
            // space, 'n', a space and a newline.
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1)
            .append(" /Root 1 0 R /ID [<0102030405060708> <0102030405060708>] >>\nstartxref\n")
            .append(validXref ? xref : xref + 7).append("\n%%EOF\n");
        byte[] tail = sb.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }
}
