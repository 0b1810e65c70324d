/*
 * Checks how PDF literal strings are escaped and decoded. It covers escape output, code extraction
 * by PdfStringSyntax, UTF-16 text with a byte order mark, short octal escapes followed by other
 * escapes or brackets, the digits 8 and 9, and a round trip of a string that ends in a backslash.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PdfStringCodingTest {

    @Test
    void escapeKeepsBackslashAndLineBreakBeforeDigit() {
        // The backslash becomes \134 and the newline \012, both in full three-digit form, because
        // a shorter octal escape followed by the digit 1 would swallow that digit.
        assertEquals("C:\\134tmp\\0121", PdfStrings.escape("C:\\tmp\n1", null).toString());
    }

    @Test
    void literalStringReadsTwoByteCode() throws Exception {
        GlyphInfo code = PdfStringSyntax.LITERAL_STRING.parse(new byte[] {0x01, 0x02}, 0, 2);
        // The two bytes combine high byte first, 0x01 and 0x02 giving 0x0102, and the second
        // value, 2, matches the bytes read.
        assertEquals(0x0102, code.getOriginX());
        assertEquals(2, code.getOriginY());
    }

    @Test
    void octalEscapeAfterLineContinuationCountsAllBytes() throws Exception {
        // The backslash-newline continuation adds no character but counts its 2 bytes, and \101
        // gives 'A' in 4 bytes, so 6 bytes are reported for the one code asked for.
        GlyphInfo code = PdfStringSyntax.LITERAL_STRING.parse("\\\n\\101B".getBytes(), 0, 1);
        assertEquals('A', code.getOriginX());
        assertEquals(6, code.getOriginY());
    }

    @Test
    void utf16TextStringDropsByteOrderMark() throws Exception {
        PdfLexer lexer = new PdfLexer(new PdfInputSource(new byte[] {'(', (byte) 0xFE, (byte) 0xFF, 0, 'A', ')'}));
        // FE FF marks UTF-16 big-endian; the mark is dropped and the bytes 00 41 become "A".
        assertEquals("A", ((LiteralString) PdfObject.parse(lexer, new PdfDocument(), false, false, false, false)).asString());
    }

    @Test
    void shortOctalEscapeKeepsTheEscapeThatFollows() throws Exception {
        PdfLexer lexer = new PdfLexer(new PdfInputSource("(\\1\\n)".getBytes()));
        // \1 is a one-digit octal escape, and the backslash after it must start a new escape,
        // giving byte 1 followed by a newline.
        assertArrayEquals(new byte[] {1, '\n'}, ((LiteralString) PdfObject.parse(lexer, new PdfDocument(), false, false, false, false)).toBytes());
    }

    @Test
    void shortOctalEscapeKeepsTheBracketsThatFollow() throws Exception {
        PdfLexer lexer = new PdfLexer(new PdfInputSource("(a(\\1)b\\2(c))".getBytes()));
        // Short escapes next to parentheses must leave the brackets counted for nesting, so the
        // whole string ends only at the last parenthesis.
        assertArrayEquals(new byte[] {'a', '(', 1, ')', 'b', 2, '(', 'c', ')'}, ((LiteralString) PdfObject.parse(lexer, new PdfDocument(), false, false, false, false)).toBytes());
    }

    @Test
    void eightAndNineAreNoOctalDigits() throws Exception {
        PdfLexer lexer = new PdfLexer(new PdfInputSource("(\\8\\18)".getBytes()));
        // \8 is no escape, so the 8 stays literal; \18 reads only the 1 and stops at the 8.
        assertArrayEquals(new byte[] {'8', 1, '8'}, ((LiteralString) PdfObject.parse(lexer, new PdfDocument(), false, false, false, false)).toBytes());
    }

    @Test
    void escapedLiteralKeepsTrailingBackslash() throws Exception {
        // escapeLiteral must escape the trailing backslash, or that backslash would escape the
        // closing parenthesis.
        PdfLexer lexer = new PdfLexer(new PdfInputSource(LiteralString.escapeLiteral("C:\\tmp\\").getBytes()));
        assertEquals("C:\\tmp\\", ((LiteralString) PdfObject.parse(lexer, new PdfDocument(), false, false, false, false)).asString());
    }
}
