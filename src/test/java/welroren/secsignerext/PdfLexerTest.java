/*
 * Drives PdfLexer and PdfObject.parse over short byte strings. It covers escaped names and
 * strings, arrays, references, nested dictionaries, comments and null, token pushback with back,
 * rejection of trailing or malformed input, reading a number without looking ahead for a
 * reference, stopping when endobj is missing, and number output without an exponent.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class PdfLexerTest {

    /**
     * Parses one object from ISO-8859-1 bytes into a fresh empty document, with all four parse
     * flags off.
     */
    private static PdfObject parse(String syntax) throws ParseException {
        PdfLexer lexer = new PdfLexer(new PdfInputSource(syntax.getBytes(StandardCharsets.ISO_8859_1)));
        return PdfObject.parse(lexer, new PdfDocument(), false, false, false, false);
    }

    @Test
    void parsesObjectSyntax() throws Exception {
        PdfDictionary dict = (PdfDictionary) parse(
            "<</A#20B (x\\)y) /C [1 2.5 -3 <4142> /N]/D 5 0 R/E<</F true>> % comment\n/G null>>");
        assertEquals("x)y", ((LiteralString) dict.getObject("A B")).asString());
        PdfArray array = (PdfArray) dict.getObject("C");
        assertEquals(5, array.size());
        assertEquals(2.5, ((AbstractPdfNumber) array.get(1)).doubleValue());
        assertEquals(-3, ((AbstractPdfNumber) array.get(2)).intValue());
        assertEquals("AB", ((PdfHexString) array.get(3)).asString());
        assertEquals(5, ((PdfIndirectReference) dict.getObject("D")).getObjectNumber());
        assertTrue(dict.getObject("E") instanceof PdfDictionary);
        assertTrue(dict.getObject("G") instanceof PdfNull);
    }

    @Test
    void backUndoesTheLastToken() {
        PdfLexer lexer = new PdfLexer(new PdfInputSource("12 0 obj".getBytes(StandardCharsets.US_ASCII)));
        lexer.next();
        lexer.next();
        // back undoes only the second next, so value returns to "12"; the following two calls then
        // read "0" and "obj".
        lexer.back();
        assertEquals("12", lexer.value);
        lexer.next();
        lexer.next();
        assertEquals("obj", lexer.value);
    }

    @Test
    void rejectsBrokenSyntax() {
        // Text after a complete object is an error, and so is a reference whose object number is
        // not an integer.
        assertThrows(ParseException.class, () -> parse("<< /A >> extra"));
        assertThrows(ParseException.class, () -> parse("1.5 0 R"));
    }

    @Test
    void readsPlainNumbersWithoutReferenceLookAhead() throws Exception {
        PdfLexer lexer = new PdfLexer(new PdfInputSource("12 0 R".getBytes(StandardCharsets.US_ASCII)));
        // With the second flag true, parse returns 12 alone and leaves the lexer before "0", which
        // the next token shows.
        PdfObject first = PdfObject.parse(lexer, new PdfDocument(), false, true, false, false);
        assertEquals(12, ((AbstractPdfNumber) first).intValue());
        lexer.next();
        assertEquals("0", lexer.value);
    }

    @Test
    void stopsAtTheEndOfAnObjectWithoutEndobj() {
        byte[] data = "1 0 obj\n5\n)".getBytes(StandardCharsets.US_ASCII);
        // The timeout fails the test if parsing never stops when endobj is absent; the stray
        // parenthesis must end the object instead.
        PdfIndirectObject object = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> PdfIndirectObject.parseIndirectObject(new PdfInputSource(data), new PdfDocument(), false));
        assertEquals(5, ((AbstractPdfNumber) object.getContent()).intValue());
    }

    @Test
    void writesLargeNumbersWithoutExponent() throws Exception {
        // Double.toString would give "1.0E7" for this value, but the PDF output must be plain
        // digits.
        assertEquals("10000000", new String(new PdfNumber(1.0E7).toPdfBytes(), StandardCharsets.US_ASCII));
    }
}
