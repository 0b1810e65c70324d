/*
 * Checks that PdfDateParser reads 12:00 at offset +01'00 as 11:00 UTC, both with and without the
 * closing apostrophe.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PdfDateParserTest {

    @Test
    void readsAnOffsetWithoutTheClosingQuote() {
        Date expected = Date.from(Instant.parse("2023-01-01T11:00:00Z"));
        assertEquals(expected, PdfDateParser.parsePdfDate("D:20230101120000+01'00"));
        assertEquals(expected, PdfDateParser.parsePdfDate("D:20230101120000+01'00'"));
    }
}
