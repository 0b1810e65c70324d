/*
 * Stores two pending assertions for org 7 under different request ids in SamlIdentityBroker's
 * static store, then takes them out again in reverse order.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The assertions of identity broker logins waiting for their user: each login of an org gets its own.
 */
class SamlIdentityBrokerTest {

    private static final String EMAIL = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress";

    /**
     * A bare assertion without namespaces or signature, holding one email attribute, is enough for
     * getClaim.
     */
    private static SamlAssertion assertion(String email) throws Exception {
        String xml = "<Assertion><AttributeStatement><Attribute Name=\"" + EMAIL + "\"><AttributeValue>" + email
                + "</AttributeValue></Attribute></AttributeStatement></Assertion>";
        return new SamlAssertion(XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void twoLoginsOfAnOrgKeepTheirOwnAssertions() throws Exception {
        SamlIdentityBroker.storePendingResponse(7L, "_req-alice", assertion("alice@corp.example"));
        SamlIdentityBroker.storePendingResponse(7L, "_req-bob", assertion("bob@corp.example"));
        // Bob is taken first, so a store keyed by the org alone would hand one of them the wrong
        // claim.
        assertEquals("bob@corp.example", SamlIdentityBroker.removePendingResponse(7L, "_req-bob").getClaim(EMAIL));
        assertEquals("alice@corp.example", SamlIdentityBroker.removePendingResponse(7L, "_req-alice").getClaim(EMAIL));
        // Removing takes the entry out, so a second remove returns null.
        assertNull(SamlIdentityBroker.removePendingResponse(7L, "_req-alice"));
    }
}
