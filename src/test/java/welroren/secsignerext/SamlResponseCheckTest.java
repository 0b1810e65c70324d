/*
 * Builds a SAML response from a fixed string, signs its assertion with the JDK's DOM XML signature
 * API and a self-signed certificate from TestCerts, and serializes it. XmlParser parses the bytes,
 * XmlSignatureContainer checks the first signature, and SamlAssertion reads claims from the parsed
 * Assertion. The same bytes with two attribute values rewritten must fail the check and leave
 * messages.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SAML response of an external identity provider, its assertion signed (enveloped, exclusive
 * C14N, RSA-SHA256) with the JDK's XML signature API: the project's XML parser and XML signature
 * verify it, and the claims of the assertion are read by SamlAssertion. A changed claim breaks
 * the signature.
 */
class SamlResponseCheckTest {

	private static final String EMAIL = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress";
	private static final String UPN = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn";

	/**
	 * The UPN attribute has two values, so reading it shows which one getClaim returns.
	 */
	private static final String RESPONSE = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_resp1\" Version=\"2.0\""
			+ " IssueInstant=\"2026-01-01T10:00:00Z\" Destination=\"https://sign.example.org/SamlIdentityBrokerLogin/corp\">"
			+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
			+ "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_assert1\" Version=\"2.0\" IssueInstant=\"2026-01-01T10:00:00Z\">"
			+ "<saml:Issuer>https://idp.corp.example</saml:Issuer>"
			+ "<saml:Subject><saml:NameID>alice@corp.example</saml:NameID></saml:Subject>"
			+ "<saml:AttributeStatement>"
			+ "<saml:Attribute Name=\"" + EMAIL + "\"><saml:AttributeValue>alice@corp.example</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"" + UPN + "\"><saml:AttributeValue>alice@corp.example</saml:AttributeValue>"
			+ "<saml:AttributeValue>a.second@corp.example</saml:AttributeValue></saml:Attribute>"
			+ "</saml:AttributeStatement></saml:Assertion></samlp:Response>";

	/** The response with its assertion signed by the key, the certificate in KeyInfo. */
	private static byte[] signedResponse(KeyPair key, byte[] certDer) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for the
		// signature API.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(RESPONSE.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		// Without a schema the DOM knows no ID attributes; marking ID lets the reference
		// "#_assert1" resolve to the assertion.
		assertion.setIdAttribute("ID", true);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Enveloped takes the Signature element out of what is digested, so inserting it into the
		// assertion does not change the digest; exclusive C14N then serializes the rest.
		List<Transform> transforms = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		Reference ref = fac.newReference("#_assert1", fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
		SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		// The DER certificate is parsed only to be embedded as X509Data in KeyInfo.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certDer));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// the signature goes after the Issuer, as the SAML schema has it
		DOMSignContext signContext = new DOMSignContext(key.getPrivate(), assertion, assertion.getElementsByTagNameNS("*", "Subject").item(0));
		fac.newXMLSignature(signedInfo, kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))))).sign(signContext);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform serializes the signed DOM back to bytes for the project's parser.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	@Test
	void theSignedAssertionIsVerifiedAndItsClaimsRead() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		// Subject and issuer names are the same, and the certificate is signed with its own key,
		// so it is self-signed.
		byte[] cert = TestCerts.issue("CN=IdP Signing", key.getPublic(), "CN=IdP Signing", key.getPrivate(), false, 7, 10);
		byte[] response = signedResponse(key, cert);

		XmlElement parsed = XmlParser.parse(response);
		// "Assertion" without the saml prefix finds the saml:Assertion element.
		XmlElement assertion = parsed.getElements("Assertion")[0];
		XmlSignatureContainer signatures = new XmlSignatureContainer(parsed);
		List<ValidationMessage> messages = new ArrayList<>();
		// Signature index 0 is the assertion's, the only one in the response; the messages go into
		// the failure text.
		assertTrue(signatures.verifySignatureAt(0, null, new Date(), true, messages), messages.toString());
		assertTrue(messages.isEmpty());

		SamlAssertion claims = new SamlAssertion(assertion);
		assertEquals("alice@corp.example", claims.getClaim(EMAIL));
		// Of the two UPN values, the first is returned.
		assertEquals("alice@corp.example", claims.getClaim(UPN));
		// A claim the assertion lacks gives null.
		assertNull(claims.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"));

		// a claim changed after signing: the digest of the assertion no longer matches
		byte[] forged = new String(response, StandardCharsets.UTF_8).replace("<saml:AttributeValue>alice@corp.example",
				"<saml:AttributeValue>mallory@corp.example").getBytes(StandardCharsets.UTF_8);
		List<ValidationMessage> forgedMessages = new ArrayList<>();
		assertFalse(new XmlSignatureContainer(XmlParser.parse(forged)).verifySignatureAt(0, null, new Date(), true, forgedMessages));
		// A failed check leaves at least one message.
		assertFalse(forgedMessages.isEmpty());
	}
}
