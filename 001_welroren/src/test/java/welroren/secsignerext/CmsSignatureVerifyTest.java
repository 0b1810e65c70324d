package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Verification of detached CMS signatures by the signing client: a signature over the document
 * (or its hash) is valid; a changed document is refused; bytes that hold no signature get status
 * 2005.
 */
class CmsSignatureVerifyTest {

	@Test
	void verifiesDetachedCmsAndRefusesATamperedDocument() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] der = TestCerts.issue("CN=Signer One,O=Test", key.getPublic(), "CN=Signer One,O=Test", key.getPrivate(), false, 5, 10);
		byte[] document = "the contract text".getBytes(StandardCharsets.UTF_8);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), new X509CertificateHolder(der)));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(new X509CertificateHolder(der))));
		byte[] signature = gen.generate(new CMSProcessableByteArray(document), false).getEncoded();

		SecPkiSigningClient client = new SecPkiSigningClient(null, null);

		ResVerifySignature ok = client.verifySignature(request(signature, document, null), null, false, null);
		assertEquals(0, ok.getStatusCode());
		assertTrue(ok.getDocumentSigCheckResult()[0].isValid());
		CertificateCheckResult signer = ok.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0];
		assertTrue(signer.isDocumentHashMatchesSignature());
		assertEquals("Signer One", signer.getSignersName());
		assertEquals(0, signer.getCertStatus().intValue());

		byte[] hash = MessageDigest.getInstance("SHA-256").digest(document);
		assertTrue(client.verifySignature(request(signature, null, hash), null, false, null).getDocumentSigCheckResult()[0].isValid());

		byte[] tampered = "the contract text, changed".getBytes(StandardCharsets.UTF_8);
		ResVerifySignature bad = client.verifySignature(request(signature, tampered, null), null, false, null);
		assertFalse(bad.getDocumentSigCheckResult()[0].isValid());
		assertFalse(bad.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0].isDocumentHashMatchesSignature());

		assertEquals(2005, client.verifySignature(request(document, null, null), null, false, null).getStatusCode());
	}

	private static ReqVerifySignature request(byte[] signature, byte[] document, byte[] documentHash) {
		DocumentSig sig = new DocumentSig();
		sig.setSignature(signature);
		sig.setDocument(document);
		sig.setDocumentHash(documentHash);
		ReqVerifySignature request = new ReqVerifySignature();
		request.setDocumentSig(new DocumentSig[] { sig });
		return request;
	}
}
