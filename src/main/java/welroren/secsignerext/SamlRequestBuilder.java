package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Builds the SAML 2.0 authentication request (AuthnRequest) this server sends, as a service
 * provider, to an external SAML identity provider, and the HTTP-Redirect binding URL carrying it.
 */
public class SamlRequestBuilder {

    private SamlRequestBuilder() {
    }

    /**
     * The AuthnRequest XML for the identity provider. The provider's service URL (the address
     * registered at the provider for this server) is the issuer and the assertion consumer URL.
     */
    public static String buildSamlRequest(SamlIdentityProv idp, Long orgId) {
        XmlElement request = new XmlElement("samlp", "AuthnRequest");
        request.declareNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
        request.declareNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        // An xs:ID must not start with a digit.
        request.setAttribute("ID", "_" + AuthService.randomToken("0123456789abcdef", 40));
        request.setAttribute("Version", "2.0");
        request.setAttribute("IssueInstant", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        request.setAttribute("Destination", idp.getSsoUrl());
        request.setAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        if (idp.getServiceUrl() != null) {
            request.setAttribute("AssertionConsumerServiceURL", idp.getServiceUrl());
            XmlElement issuer = new XmlElement("saml", "Issuer");
            issuer.addChild(new TextNode(idp.getServiceUrl(), true));
            request.addChild(issuer);
        }
        XmlElement policy = new XmlElement("samlp", "NameIDPolicy");
        policy.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        policy.setAttribute("AllowCreate", "true");
        request.addChild(policy);
        Logger.logInfo("Built SAML request " + request.getAttribute("ID") + " to the identity provider '" + idp.getName()
                + "' of org " + orgId + ".");
        return request.toXmlString();
    }

    /**
     * The single sign-on URL of the identity provider with the request (deflated, Base64, URL
     * encoded) and the relay state, the page to return to, if any. A signed request carries the
     * RSA-SHA256 signature of the query made with the key.
     */
    public static String buildRedirectUrl(String samlRequest, String relayState, Long orgId, String ssoUrl, String idpName,
            boolean signed, PrivateKeyParams key) throws IOException, ServiceAccessException {
        if (ssoUrl == null) {
            throw new ServiceAccessException("The SAML identity provider '" + idpName + "' of org " + orgId + " has no single sign-on URL.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
            out.write(samlRequest.getBytes(StandardCharsets.UTF_8));
        } finally {
            deflater.end();
        }
        String encodedRequest = StringUtil.urlEncode(Base64Util.encode(bytes.toByteArray()));
        String encodedRelayState = StringUtil.urlEncode(relayState);
        String query;
        if (signed) {
            query = SamlUrlSignature.signRedirectUrl(encodedRequest, null, encodedRelayState, key);
        } else {
            query = "SAMLRequest=" + encodedRequest + (encodedRelayState == null ? "" : "&RelayState=" + encodedRelayState);
        }
        return ssoUrl + (ssoUrl.indexOf('?') < 0 ? '?' : '&') + query;
    }
}
