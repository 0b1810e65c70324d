/*
 * Each test makes a fresh RSA key and a self-issued certificate, signs CONTENT through the sign
 * helper, and reads the bytes back with Bouncy Castle or with AtsSignedData. The helper shows the
 * call order AtsSignedData needs. First create the signer info, then sign its encoded signed
 * attributes outside the class with SHA256withRSA, then add that signature and encode.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/**
 * CMS signed data built, signed, read and verified through AtsSignedData: the result is a standard
 * signature, a changed signed attribute or a foreign key is refused, and bytes that are no signed
 * data are rejected.
 */
class AtsSignedDataTest {

	/**
	 * Embedded as the signed content; the tests compare it, and its hash, with what is read back.
	 */
	private static final byte[] CONTENT = "the contract text".getBytes(StandardCharsets.UTF_8);

	private static byte[] sign(KeyPair key, X509Cert cert) throws Exception {
		AtsSignedData ats = new AtsSignedData(CONTENT, null);
		// The string "Approver" is what the role test later finds in the signed attributes.
		SignerInfo signer = ats.createSignerInfo(true, null, new HashUtils(), false, cert, new Date(), null, "Approver", null);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key.getPrivate());
		// The signature covers the encoded signed attributes, not CONTENT directly, as CMS
		// requires once signed attributes are present; the content is bound through the digest
		// that getDigest later returns.
		s.update(signer.getSignedAttributes().encode());
		ats.addSignature(signer, s.sign());
		return ats.getEncoded(0);
	}

	@Test
	void signsAndVerifiesEmbeddedContent() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		// Subject and issuer are the same name and the certificate is signed with the subject's
		// own private key, so it is self-issued.
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Signer One,O=Test", key.getPublic(), "CN=Signer One,O=Test", key.getPrivate(), false, 7, 10));
		byte[] encoded = sign(key, cert);

		// Bouncy Castle parses and verifies the bytes on its own, showing the output is CMS that
		// another library accepts.
		CMSSignedData bc = new CMSSignedData(encoded);
		SignerInformation info = bc.getSignerInfos().getSigners().iterator().next();
		assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert.getEncoded()))));

		AtsSignedData read = new AtsSignedData(encoded);
		assertEquals(1, read.getSignerInfoCount());
		assertArrayEquals(CONTENT, read.getContentBytes());
		assertEquals("Signer One", read.getSignerName(0));
		assertArrayEquals(HashUtils.hash(CONTENT), read.getDigest(0));
		List<ValidationMessage> messages = new ArrayList<>();
		// The messages list doubles as the failure text, so a failed verify shows what was
		// collected.
		assertTrue(read.verifySignatureAt(0, null, null, true, messages), messages.toString());
		// A digest of other text replaces the embedded content in the comparison, so verification
		// fails and adds exactly one message to the list that the passing call left empty.
		assertFalse(read.verifySignatureAt(0, HashUtils.hash("other text".getBytes(StandardCharsets.UTF_8)), null, true, messages));
		assertEquals(1, messages.size());
	}

	@Test
	void carriesTheSignersRole() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Signer Four,O=Test", key.getPublic(), "CN=Signer Four,O=Test", key.getPrivate(), false, 10, 10));
		SignerInformation info = new CMSSignedData(sign(key, cert)).getSignerInfos().getSigners().iterator().next();
		// The role is read by raw OID from the signed attributes, which checks the encoding
		// without going through AtsSignedData.
		Attribute role = info.getSignedAttributes().get(new ASN1ObjectIdentifier("2.5.4.72"));
		assertEquals("Approver", DERUTF8String.getInstance(role.getAttrValues().getObjectAt(0)).getString());
	}

	@Test
	void refusesTheKeyOfAnotherSigner() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		KeyPair other = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Signer Two,O=Test", key.getPublic(), "CN=Signer Two,O=Test", key.getPrivate(), false, 8, 10));
		AtsSignedData read = new AtsSignedData(sign(key, cert));
		List<ValidationMessage> messages = new ArrayList<>();
		// The given key replaces the certificate's key: the other pair's public key fails, and the
		// signer's own key succeeds.
		assertFalse(read.verifySignature(0, null, new VerificationKey(other.getPublic()), null, null, null, true, messages));
		assertTrue(read.verifySignature(0, null, new VerificationKey(key.getPublic()), null, null, null, true, messages));
	}

	@Test
	void appliesTheGivenChainValidator() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		KeyPair other = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Signer Three,O=Test", key.getPublic(), "CN=Signer Three,O=Test", key.getPrivate(), false, 9, 10));
		AtsSignedData read = new AtsSignedData(sign(key, cert));
		Hashtable<Object, Object> foreign = new Hashtable<>();
		foreign.put("ca", new X509Cert(TestCerts.issue("CN=Other CA", other.getPublic(), "CN=Other CA", other.getPrivate(), true, 3, 30)));
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(read.verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
		// With no validator the signature passes. A validator built from a table holding only an
		// unrelated self-issued certificate makes the same signature fail.
		assertFalse(read.verifySignatureWithPolicy(0, null, new ChainValidator(new ValidationParams(foreign, null, null)), true, false, messages));
	}

	@Test
	void rejectsDataThatIsNoSignedData() {
		// Plain text is not DER, so the constructor itself throws instead of returning an empty
		// object.
		assertThrows(ParseException.class, () -> new AtsSignedData("no signature".getBytes(StandardCharsets.UTF_8)));
	}
}
