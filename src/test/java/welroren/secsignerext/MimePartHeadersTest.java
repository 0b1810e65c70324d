/*
 * Parses a short plain-text mail whose To header carries a quoted display name, maps that
 * recipient to a new address with replaceToAddresses, and checks the header block rebuilt by
 * buildHeaders.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The header rewrite of a received mail before it is stored: diverted recipients. */
class MimePartHeadersTest {

    @Test
    void aDivertedRecipientWithACommaInItsNameKeepsTheToHeaderWhole() throws Exception {
        // The comma sits inside the quoted display name, so the whole header is one address even
        // though it contains a comma.
        MimePart2 part = MimePart2.parseBytes(null, ("From: alice@sales.test\r\nTo: \"Doe, Bob\" <bob@example.test>\r\nSubject: Offer\r\n"
                + "Content-Type: text/plain\r\n\r\nHello Bob\r\n").getBytes(StandardCharsets.UTF_8));
        part.replaceToAddresses(Collections.singletonMap("bob@example.test", "carol@example.test"));
        // ISO-8859-1 turns each header byte into exactly one char, so the CRLF line ends can be
        // matched as they are.
        String headers = new String(part.buildHeaders(), StandardCharsets.ISO_8859_1);
        // The trailing CRLF in the expected text means the To line holds the new address alone,
        // with nothing of the quoted name left.
        assertTrue(headers.contains("To: carol@example.test\r\n"), headers);
    }
}
