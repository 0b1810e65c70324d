/*
 * Exercises web helpers: IpBlocker's allowed and blocked range lists with a per-address limit,
 * StreamCopier's boundary search in a multipart body, and Sanitizer's quoted-printable and
 * encoded-word codings. It also covers EncryptingStream changing its output target mid-stream, CSP
 * and session cookie headers, and the lookup from a REST path to the handler class named by its
 * data right. IpBlocker keeps its configuration statically, so it is disabled after each test.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebPartsTest {

    @AfterEach
    void disableBlocker() {
        // Without this, one test's lists and request counts would still apply in the next test.
        IpBlocker.disable();
    }

    @Test
    void ipBlockerAppliesListsAndRateLimit() throws Exception {
        IpBlocker.configure(new BlockerSettings(60000L, 2L, 60000L, 60000L, 60000L),
                new IpRangeLists(List.of(new IpRange("10.0.0.0/8")), List.of(new IpRange("192.0.2.10-192.0.2.20"))),
                false, false);
        assertThrows(BlockedIpException.class, () -> IpBlocker.check(InetAddress.getByName("192.0.2.15")));
        InetAddress other = InetAddress.getByName("198.51.100.1");
        IpBlocker.check(other);
        IpBlocker.check(other);
        assertThrows(BlockedIpException.class, () -> IpBlocker.check(other));
        // allowed ranges are never limited
        for (int i = 0; i < 5; i++) {
            IpBlocker.check(InetAddress.getByName("10.1.2.3"));
        }
        IpBlocker.disable();
        // Once disabled, check no longer throws, even for the address that was over its limit.
        assertDoesNotThrow(() -> IpBlocker.check(other));
    }

    @Test
    void ipBlockerRefusesAddressesOutsideAllowListWhenConfigured() throws Exception {
        IpBlocker.configure(new BlockerSettings(null, null, null, null, null),
                new IpRangeLists(List.of(new IpRange("2001:db8::/32")), List.of()), true, true);
        assertDoesNotThrow(() -> IpBlocker.check(InetAddress.getByName("2001:db8::1")));
        assertDoesNotThrow(() -> IpBlocker.check(InetAddress.getByName("127.0.0.1")));
        assertThrows(BlockedIpException.class, () -> IpBlocker.check(InetAddress.getByName("203.0.113.9")));
    }

    @Test
    void multipartBoundarySplitsParts() throws Exception {
        // Part one contains dashes, "-- -x", that must not be taken for the boundary.
        byte[] body = "preamble\r\n--xx\r\npart one -- -x\r\n--xx\r\npart two\r\n--xx--".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // With a null output, everything before the first --xx, the preamble, is read and dropped.
        StreamCopier.copyUntilBoundary(in, null, "--xx".getBytes(StandardCharsets.ISO_8859_1));
        // Skips the CRLF that ends the boundary line.
        in.skip(2);
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // The delimiter now includes the leading CRLF, so the line break before --xx stays out of
        // the copied part.
        StreamCopier.copyUntilBoundary(in, part, "\r\n--xx".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("part one -- -x", part.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    void mimeTextCodingsRoundTrip() {
        // Contains a non-ASCII letter, an equals sign, a line break and a trailing space, which
        // quoted-printable handles specially.
        byte[] text = "Grüße = 100%\r\nzweite Zeile ".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, Sanitizer.decodeQuotedPrintable(Sanitizer.encodeQuotedPrintable(text, "utf-8"), false));
        String header = Sanitizer.encodeHeaderValue("Übersicht.pdf", "utf-8");
        assertEquals("Übersicht.pdf", Sanitizer.decodeHeaderValue(header));
        // One Q word in ISO-8859-1, where _ gives the space after Hello, and one B word in UTF-8;
        // the whitespace between adjacent encoded words is dropped.
        assertEquals("Hello World", Sanitizer.decodeHeaderValue("=?iso-8859-1?Q?Hello_?= =?utf-8?B?V29ybGQ=?="));
        // CR LF becomes a single space.
        assertEquals("a b", Sanitizer.sanitize("a\r\nb"));
    }

    @Test
    void encryptedContentSpreadOverTargetsDecrypts() throws Exception {
        byte[] key = new byte[32];
        byte[] plain = "stored document content".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        EncryptingStream enc = new EncryptingStream(null, EncryptionSpec.AES_CTR, key, true, false);
        enc.setOutputStream(first);
        enc.write(plain, 0, 10);
        // Further ciphertext goes to the second stream while the cipher state carries on, so both
        // outputs together form one ciphertext.
        enc.setOutputStream(second);
        enc.write(plain, 10, plain.length - 10);
        // close flushes what remains into the second target.
        enc.close();
        // Appending the second output to the first rebuilds the ciphertext in write order before
        // decrypting.
        first.write(second.toByteArray());
        byte[] back = EncryptionSpec.AES_CTR.decrypting(new ByteArrayInputStream(first.toByteArray()), key).readAllBytes();
        assertArrayEquals(plain, back);
    }

    @Test
    void cspPolicyAndCookieHeaders() {
        // img-src added without a value gets 'self', a later add to the same directive appends
        // data: to it, and directives are joined with "; ".
        List<HttpHeader> csp = new CspPolicy().add("default-src", "'none'").add("img-src").add("img-src", "data:").build();
        assertEquals("default-src 'none'; img-src 'self' data:", csp.get(0).getValue());
        // The two-argument cookie carries Path=/, HttpOnly, Secure and SameSite=Lax.
        assertEquals("sid=abc; Path=/; HttpOnly; Secure; SameSite=Lax", new SessionCookie("sid", "abc").getHeaderValue());
        // With these flags the value is empty with Max-Age=0, and Secure is left out.
        assertEquals("sid=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax",
                new SessionCookie("sid", "abc", null, true, true, false).getHeaderValue());
    }

    @Test
    void handlerIsReachedAtThePathItsDataRightsName() throws Exception {
        // right welroren.secsignid.<path with dots>.<method>, checked by the handler named after it
        for (String pair : new String[]{"certocsp.v1.CRL.createCRL CrlRestHandler",
                "certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList UserCertNameAttrsHandler",
                "v2.TransactionRelease.startTransactionRelease TransactionReleaseHandler",
                "v1.OidcIdentityProvider.getOidcIdentityProviderList OidcIdentityProviderResource",
                "v1.ConfirmationItem.getConfirmationItems ConfirmItemRestResource",
                "v1.SPWorkflowConfig.getAvailableSealsAndSignUnits SealAndSignUnitResource",
                "signatureportal.v1.SPWorkflow.getUnstartedWorkflowList WorkflowResource",
                "signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList WorkflowStepHandler",
                "signatureportal.v1.SPTemplate.getWorkflowTemplateList WorkflowTemplateResource",
                "signatureportal.v1.SPPortfolio.revokePortfolio ExternalSignatureWorkflow",
                "signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList WorkflowDocumentResource",
                "portal.v1.PortalConfiguration.getPortalConfiguration StaticPageHandler"}) {
            // Each pair is the data right and the expected handler's simple name, split at the
            // single space.
            String right = pair.substring(0, pair.indexOf(' '));
            // Drops the method and turns the dots into slashes under rest/; for example,
            // v2.TransactionRelease.startTransactionRelease gives rest/v2/TransactionRelease.
            String path = "rest/" + right.substring(0, right.lastIndexOf('.')).replace('.', '/');
            // A trailing id and query string must not change the class that is found.
            Class<? extends RestRequest> type = RestRequestFactory.findClass(path + "/42?x=1");
            assertEquals(pair.substring(pair.indexOf(' ') + 1), type.getSimpleName());
            // The handler reports the same path back with a leading slash.
            assertEquals("/" + path, BaseUrlResolver.getPackagePath(type));
        }
    }
}
