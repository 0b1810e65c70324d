/*
 * Signs a document as detached CMS with a self-signed RSA certificate, then passes the signature
 * to SecPkiSigningClient.verifySignature four ways: with the document, with only its SHA-256 hash,
 * with a changed document, and as unsigned bytes. It then builds a PDF by hand whose /Contents
 * holds a signature over its /ByteRange, and checks it before and after one signed byte is
 * changed.
 */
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
		// Subject and issuer have the same name and the key signs its own certificate, so the
		// signer is its own issuer.
		byte[] der = TestCerts.issue("CN=Signer One,O=Test", key.getPublic(), "CN=Signer One,O=Test", key.getPrivate(), false, 5, 10);
		byte[] document = "the contract text".getBytes(StandardCharsets.UTF_8);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), new X509CertificateHolder(der)));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(new X509CertificateHolder(der))));
		// With false the content is not encapsulated, so each verification must get the document
		// or its hash from the request.
		byte[] signature = gen.generate(new CMSProcessableByteArray(document), false).getEncoded();

		// The client is built and called with nulls; verification here needs only what the request
		// carries.
		SecPkiSigningClient client = new SecPkiSigningClient(null, null);

		ResVerifySignature ok = client.verifySignature(request(signature, document, null), null, false, null);
		assertEquals(0, ok.getStatusCode());
		assertTrue(ok.getDocumentSigCheckResult()[0].isValid());
		CertificateCheckResult signer = ok.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0];
		assertTrue(signer.isDocumentHashMatchesSignature());
		assertEquals("Signer One", signer.getSignersName());
		assertEquals(0, signer.getCertStatus().intValue());

		// SHA-256 is the digest the signer info was built with (SHA256withRSA), so the hash alone
		// can stand in for the document.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(document);
		assertTrue(client.verifySignature(request(signature, null, hash), null, false, null).getDocumentSigCheckResult()[0].isValid());

		byte[] tampered = "the contract text, changed".getBytes(StandardCharsets.UTF_8);
		ResVerifySignature bad = client.verifySignature(request(signature, tampered, null), null, false, null);
		assertFalse(bad.getDocumentSigCheckResult()[0].isValid());
		assertFalse(bad.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0].isDocumentHashMatchesSignature());

		// The document itself is passed as the signature, with no document or hash, so there is no
		// CMS structure to read.
		assertEquals(2005, client.verifySignature(request(document, null, null), null, false, null).getStatusCode());

		// A signed PDF: the signature in /Contents covers the bytes around it (/ByteRange).
		String head = "%PDF-1.7\n1 0 obj\n<< /Type /Sig /ByteRange [0 RANGE_ONE_ RANGE_TWO_ RANGE_THR_] /Contents <";
		String tail = "> >>\nendobj\nthe page text\n%%EOF\n";
		int gap = 8000;
		// '<' sits at head.length() - 1, the gap of hex digits follows it and '>' comes after
		// them, so end is the first byte after '>'. The signed ranges are 0 up to '<', and end up
		// to total.
		int end = head.length() - 1 + gap + 2;
		int total = head.length() + gap + tail.length();
		// Each placeholder is ten characters and pad fills to width ten, so head keeps its length
		// and the offsets computed from it before the replace stay right.
		head = head.replace("RANGE_ONE_", pad(head.length() - 1)).replace("RANGE_TWO_", pad(end)).replace("RANGE_THR_", pad(total - end));
		byte[] pdf = (head + "0".repeat(gap) + tail).getBytes(StandardCharsets.ISO_8859_1);
		// The length is total minus gap + 2, the bytes outside '<' and '>' inclusive: with a gap
		// of 8000, 8002 bytes are left out.
		byte[] signedPart = new byte[total - (end - head.length() + 1)];
		System.arraycopy(pdf, 0, signedPart, 0, head.length() - 1);
		System.arraycopy(pdf, end, signedPart, head.length() - 1, total - end);
		// The DER signature must fit into 8000 hex digits, at most 4000 bytes; the zeros after it
		// stay as filler inside /Contents.
		String hex = java.util.HexFormat.of().formatHex(gen.generate(new CMSProcessableByteArray(signedPart), false).getEncoded());
		System.arraycopy(hex.getBytes(StandardCharsets.ISO_8859_1), 0, pdf, head.length(), hex.length());
		assertTrue(client.verifySignature(request(pdf, null, null), null, false, null).getDocumentSigCheckResult()[0].isValid());
		// The tail is 32 bytes, so total - 12 is its byte 20, the space inside "the page text",
		// which lies in the second signed range.
		pdf[total - 12] = 'X';
		assertFalse(client.verifySignature(request(pdf, null, null), null, false, null).getDocumentSigCheckResult()[0].isValid());
	}

	/**
	 * Left-justified to ten characters with trailing spaces, matching the placeholder width for
	 * numbers of up to ten digits.
	 */
	private static String pad(int n) {
		return String.format("%-10d", n);
	}

	/**
	 * Builds one DocumentSig per request; document and documentHash may be null, and each call
	 * here passes at most one of them.
	 */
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
