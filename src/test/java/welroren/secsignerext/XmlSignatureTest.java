/*
 * Both tests sign the same invoice text and check the result with the other implementation. The
 * default namespace, the undeclared default on Item and the escaped characters make
 * canonicalization matter. The first test keeps the key outside XmlSignature: toBytes supplies the
 * bytes, a JCA Signature signs them, and setSignatureValue stores the value and the certificate.
 * The second test signs with the JDK's DOM API and reads the serialized output back with
 * XmlSignatureContainer.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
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
 * XML signatures created by XmlSignature (enveloped, exclusive C14N, XAdES signing time) verify with the JDK's
 * XML-DSig, and signatures made by the JDK (inclusive C14N) verify with XmlSignatureContainer; changed content and
 * documents without a signature are refused.
 */
class XmlSignatureTest {

	/**
	 * Attributes b and a stand out of alphabetical order, and entities occur in both text and
	 * attributes, so a canonicalization that ordered or escaped them differently would change the
	 * digest. The first test alters the text "A &lt; B".
	 */
	private static final String DOCUMENT = "<inv:Invoice xmlns:inv=\"urn:inv\" xmlns=\"urn:def\" b=\"2\" a=\"x&amp;y\">\n"
			+ "  <inv:Line n=\"1\">A &lt; B &amp; C</inv:Line>\n  <Item xmlns=\"\" t=\"a &gt; b\"/>\n</inv:Invoice>";

	/**
	 * Namespace awareness must be on, otherwise elements carry no namespace URI and neither
	 * getElementsByTagNameNS nor the JDK validator would find the signature elements.
	 */
	private static Document dom(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Test
	void createdSignatureVerifiesHereAndWithTheJdk() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Xml Signer,O=Test", key.getPublic(), "CN=Xml Signer,O=Test", key.getPrivate(), false, 3, 10));
		XmlElement root = XmlParser.parse(DOCUMENT.getBytes(StandardCharsets.UTF_8));
		Date time = new Date(1_700_000_000_000L);
		// The same time feeds the generated reference id and the signing time that getSigningTime
		// must return below.
		XmlSignature created = new XmlSignature(null, null, XmlSignature.generateId("ref-id", time), new HashUtils(), true, "rsa", time, null, true, true);
		root.appendChild(created.getSignatureElement());
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(key.getPrivate());
		rsa.update(created.toBytes(true));
		created.setSignatureValue(rsa.sign(), cert, null);
		// An XML declaration naming UTF-8 is put in front of the serialized root, so the bytes
		// parse with the encoding they were written in.
		byte[] signed = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root.serialize()).getBytes(StandardCharsets.UTF_8);

		XmlSignatureContainer container = new XmlSignatureContainer(signed);
		List<ValidationMessage> messages = new ArrayList<>();
		// The collected messages serve as the failure text, so a failed verification shows why it
		// failed.
		assertTrue(container.verifySignatureAt(0, null, new Date(), true, messages), messages.toString());
		assertEquals(time, container.getSigningTime(0));
		// The signer name is the CN of the certificate's subject.
		assertEquals("Xml Signer", container.getSignerName(0));

		Document doc = dom(signed);
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		Element props = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0);
		// The JDK resolves a same-document reference only to an attribute registered as an ID, so
		// the Id of SignedProperties must be marked before validation.
		props.setIdAttribute("Id", true);
		DOMValidateContext context = new DOMValidateContext(key.getPublic(), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

		XmlSignatureContainer changed = new XmlSignatureContainer(new String(signed, StandardCharsets.UTF_8).replace("A &lt; B", "A &lt; X").getBytes(StandardCharsets.UTF_8));
		assertFalse(changed.verifySignatureAt(0, null, new Date(), true, messages));

		// Only the first DigestValue is replaced and the document content is unchanged, yet
		// verification must still fail.
		XmlSignatureContainer badDigest = new XmlSignatureContainer(new String(signed, StandardCharsets.UTF_8).replaceFirst("DigestValue>[^<]*<", "DigestValue>ABCDE<").getBytes(StandardCharsets.UTF_8));
		assertFalse(badDigest.verifySignatureAt(0, null, new Date(), true, messages));
	}

	@Test
	void jdkSignatureWithInclusiveC14nVerifies() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Jdk Signer,O=Test", key.getPublic(), "CN=Jdk Signer,O=Test", key.getPrivate(), false, 4, 10));
		Document doc = dom(DOCUMENT.getBytes(StandardCharsets.UTF_8));
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// An empty URI with the enveloped transform digests the whole document without the
		// Signature element itself.
		Reference ref = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(factory.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// Inclusive canonicalization is used here, while XmlSignature uses exclusive, so the
		// container is checked against both methods.
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
		KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
		// The certificate travels in the X509Data of KeyInfo, which is where the container must
		// take the key from, since it gets no key argument. DOMSignContext makes the signature a
		// child of the root element.
		factory.newXMLSignature(signedInfo, keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(cert.toX509Certificate())))))
				.sign(new DOMSignContext(key.getPrivate(), doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));

		XmlSignatureContainer container = new XmlSignatureContainer(out.toString().getBytes(StandardCharsets.UTF_8));
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(container.verifySignatureAt(0, null, new Date(), true, messages), messages.toString());
		// 32 bytes is the length of a SHA-256 digest, the digest method of the reference.
		assertEquals(32, container.getDocumentHash().length);
	}

	@Test
	void documentWithoutSignatureIsRefused() {
		// A document without a Signature element is refused already by the constructor.
		assertThrows(ParseException.class, () -> new XmlSignatureContainer(DOCUMENT.getBytes(StandardCharsets.UTF_8)));
	}
}
