/*
 * Parses one multipart mail with MailParser and checks two things: what
 * MailHeaderExtractionService takes from the parsed headers, and what the parser lists as
 * attachments. To recipients come back in header order with display names as written. With no
 * In-Reply-To header that field is null. Only the part marked as an attachment is listed.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A received mail as the archive reads it: MailParser, ParsedMail and MailHeaderExtractionService.
 */
class MailHeaderExtractionTest {

    /**
     * Two parts under boundary b1: a plain text part and a base64 part that has both a
     * Content-Type name and a Content-Disposition filename.
     */
    private static final String MAIL = "From: Alice <alice@sales.test>\r\n"
            + "To: bob@example.test, Carol <carol@example.test>\r\n"
            + "Cc: dave@example.test\r\n"
            + "Subject: Contract\r\n"
            + "Message-Id: <m1@sales.test>\r\n"
            + "References: <m0@sales.test> <m00@sales.test>\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n"
            + "\r\n"
            + "--b1\r\n"
            + "Content-Type: text/plain\r\n"
            + "\r\n"
            + "Please sign.\r\n"
            + "--b1\r\n"
            + "Content-Type: application/pdf; name=\"c.pdf\"\r\n"
            + "Content-Disposition: attachment; filename=\"c.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "JVBERi0xLjQK\r\n"
            + "--b1--\r\n";

    @Test
    void extractsHeadersRecipientsAndAttachments() throws Exception {
        ParsedMail parsed = new MailParser().parseMail(MAIL.getBytes(StandardCharsets.US_ASCII));
        MailHeaders headers = new MailHeaderExtractionService().extractHeaders(parsed);

        assertEquals("Alice <alice@sales.test>", headers.getFrom());
        assertEquals("Contract", headers.getSubject());
        assertEquals(List.of("bob@example.test", "Carol <carol@example.test>"), headers.getRecipients().getTo());
        assertEquals(List.of("dave@example.test"), headers.getRecipients().getCc());
        // A References header is present but In-Reply-To is not, and the field still stays null.
        assertNull(headers.getInReplyTo());

        List<MailAttachment> attachments = parsed.getAttachments();
        assertEquals(1, attachments.size());
        assertEquals("c.pdf", attachments.get(0).getFilename());
        // Compared after transfer decoding, so the expected bytes are the decoded form of the
        // base64 line, not the line itself.
        assertArrayEquals("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII), attachments.get(0).getContent());
    }
}
