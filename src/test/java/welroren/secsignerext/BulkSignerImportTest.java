/*
 * Checks that SignerImportUtil turns an uploaded CSV into columns of signer values, validates them
 * and builds one workflow step per row. It also checks that a row with neither a SecSign ID nor an
 * e-mail address is refused with status 422.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Bulk signature signer import: an uploaded CSV file becomes one workflow step per signer, users
 * (with SecSign ID) and external signers (e-mail only) alike.
 */
class BulkSignerImportTest {

    @Test
    void csvSignersBecomeOneStepEach() throws Exception {
        // Semicolon-separated with CRLF line ends. The blank line yields no signer, and the quoted
        // last name keeps its inner semicolon, so two rows come out.
        String csv = "SecSignId;E-Mail;Vorname;Nachname\r\n"
                + "alice;alice@example.org;Alice;A\r\n"
                + "\r\n"
                + ";\"bob@example.org\";Bob;\"B; jr.\"\r\n";
        HttpContent file = new HttpContent(csv.getBytes(StandardCharsets.UTF_8), "signers.csv");

        // The result maps each header to its column of values, one per non-empty row; Bob's empty
        // id stays an empty string.
        Map<String, List<String>> signers = SignerImportUtil.parseCsv(file);
        SignerImportUtil.validateSigners(file, signers);
        assertEquals(List.of("alice", ""), signers.get("SecSignId"));
        assertEquals(List.of("A", "B; jr."), signers.get("Nachname"));

        // The second map supplies values copied into every step, such as wflactiontypeid 2.
        List<Map<String, Object>> steps = SignerImportUtil.buildSteps(signers, Map.of("wflactiontypeid", 2L));
        assertEquals(2, steps.size());
        Map<String, Object> first = (Map<String, Object>) ((List<?>) steps.get(0).get("signers")).get(0);
        Map<String, Object> second = (Map<String, Object>) ((List<?>) steps.get(1).get("signers")).get(0);
        assertEquals(2L, steps.get(1).get("wflactiontypeid"));
        assertEquals("alice", first.get("name"));
        // Alice has an id and becomes a user signer; Bob has only an address and becomes an
        // external signer.
        assertEquals(SignerType2.typeName(SignerType.USER.getTypeCode()), first.get("signer_type"));
        assertEquals("bob@example.org", second.get("emailaddress"));
        assertEquals(SignerType2.typeName(SignerType.EXTERNAL_SIGNER.getTypeCode()), second.get("signer_type"));
    }

    @Test
    void signerWithoutIdOrMailIsRejected() throws Exception {
        HttpContent file = new HttpContent("SecSignId,E-Mail\n,\n".getBytes(StandardCharsets.UTF_8), "bad.csv");
        RestException e = assertThrows(RestException.class,
                () -> SignerImportUtil.validateSigners(file, SignerImportUtil.parseCsv(file)));
        assertEquals(422, e.getStatusCode());
    }
}
