/*
 * Builds signed PDFs in memory and runs PdfDssEditor against them. A helper asks PdfDocument for
 * the bytes a signature covers, signs them with Bouncy Castle as a detached CMS, and writes the
 * result back, optionally after flipping one bit of the covered data. The tests read the signer
 * count, name and digest, and verify the signature with and without that flip. They add a
 * certificate to the DSS and check that the signed bytes remain a prefix. They add and then remove
 * a CRL, pick a signature by index in a twice-signed PDF, and expect an unsigned PDF to be refused
 * at construction.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/**
 * A PDF signed with a detached CMS is read through PdfDssEditor: signer, digest and verification over the byte
 * range; a changed byte range is refused, and a PDF without a signature is rejected.
 */
class PdfDssEditorTest {

	/**
	 * Signs the one-page test PDF; the four-argument overload does the work.
	 */
	private static byte[] signedPdf(KeyPair key, X509Cert cert, boolean tamper) throws Exception {
		return signedPdf(TestPdfs.onePage(), key, cert, tamper);
	}

	/**
	 * Signs input once, and input may already hold signatures, so calling this on its own output
	 * yields a PDF with two signatures. The steps must run in this order: signDocument returns the
	 * covered bytes, the CMS is built over them, writeSignature receives it, and only then is
	 * getRawBytes read.
	 */
	private static byte[] signedPdf(byte[] input, KeyPair key, X509Cert cert, boolean tamper) throws Exception {
		PdfDocument pdf = new PdfDocument(input);
		// A fixed signing time is used rather than the clock.
		byte[] covered = pdf.signDocument(0, new Date(1_700_000_000_000L), null, null, false);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The certificate identifies the signer, and through the cert store it is also embedded in
		// the CMS, so the verifier can find it.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert.toX509Certificate()));
		generator.addCertificates(new JcaCertStore(List.of(cert.toX509Certificate())));
		// The flip happens after the covered bytes are taken but before signing, so the signature
		// covers data the PDF does not contain; for 1000 covered bytes, byte 500 has its lowest
		// bit toggled.
		if (tamper) covered[covered.length / 2] ^= 1;
		// Passing false makes the CMS detached: the covered bytes are signed but not embedded.
		pdf.writeSignature(generator.generate(new CMSProcessableByteArray(covered), false).getEncoded());
		return pdf.getRawBytes();
	}

	@Test
	void readsAndVerifiesThePdfSignature() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Pdf Signer,O=Test", key.getPublic(), "CN=Pdf Signer,O=Test", key.getPrivate(), false, 5, 10));
		PdfDssEditor editor = new PdfDssEditor(signedPdf(key, cert, false));
		assertEquals(1, editor.getSignerInfoCount());
		assertEquals("Pdf Signer", editor.getSignerName(0));
		// The digest reported for the signature must equal a fresh hash of the content the editor
		// says is covered.
		assertArrayEquals(HashUtils.hash(editor.getEncodedContent(0)), editor.getDigest(0));
		List<ValidationMessage> messages = new ArrayList<>();
		// messages collects the reasons for the result and is printed if verification fails.
		assertTrue(editor.verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());

		PdfDssEditor changed = new PdfDssEditor(signedPdf(key, cert, true));
		// The bit-flipped variant must fail; the same messages list is reused, so it may still
		// hold entries from the first check.
		assertFalse(changed.verifySignatureWithPolicy(0, null, null, true, false, messages));
	}

	@Test
	void addsACertificateToTheDssAsAnIncrementalUpdate() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Pdf Signer,O=Test", key.getPublic(), "CN=Pdf Signer,O=Test", key.getPrivate(), false, 5, 10));
		X509Cert ca = new X509Cert(TestCerts.issue("CN=Other CA,O=Test", key.getPublic(), "CN=Other CA,O=Test", key.getPrivate(), true, 6, 10));
		byte[] signed = signedPdf(key, cert, false);
		PdfDssEditor editor = new PdfDssEditor(signed);
		// Adding the CA to the DSS for signature 0 appends an incremental update instead of
		// rewriting the file.
		editor.addSignerCertificate(ca, 0);
		byte[] withDss = editor.getPdfBytes();
		// Only the first signed.length bytes are compared: the update must leave the signed
		// revision byte for byte intact, or its signature would no longer match.
		assertArrayEquals(signed, java.util.Arrays.copyOf(withDss, signed.length), "the signed bytes stay unchanged");

		PdfDocument pdf = new PdfDocument(withDss);
		// Three revisions result from one signature and one DSS update on the one-page PDF.
		assertEquals(3, pdf.getRevisionCount());
		// The DSS dictionary hangs off the root catalog, and its Certs entry holds references that
		// must be resolved to stream objects.
		PdfArray certs = (PdfArray) ((PdfDictionary) pdf.getRootCatalog().getResolved("DSS")).getResolved("Certs");
		assertEquals(1, certs.size());
		// The decoded stream must be exactly the encoding of the added certificate.
		assertArrayEquals(ca.getEncoded(), ((PdfDictionary) pdf.resolveObject(certs.get(0))).getDecodedStream());
		List<ValidationMessage> messages = new ArrayList<>();
		// A fresh editor on the updated bytes still verifies, so the DSS revision leaves the
		// signed byte range alone.
		assertTrue(new PdfDssEditor(withDss).verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
	}

	@Test
	void givesTheSignatureInfoOfTheRequestedSignature() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Pdf Signer,O=Test", key.getPublic(), "CN=Pdf Signer,O=Test", key.getPrivate(), false, 5, 10));
		// signedPdf applied to its own output gives a PDF carrying two signatures.
		PdfDssEditor editor = new PdfDssEditor(signedPdf(signedPdf(key, cert, false), key, cert, false));
		assertEquals(2, editor.getSignerInfoCount());
		// assertSame requires the very object returned by getRevision(1), not an equal copy.
		assertSame(editor.getRevision(1), editor.getSignatureInfo(1));
	}

	@Test
	void removesACrlFromTheSignature() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		X509Cert cert = new X509Cert(TestCerts.issue("CN=Pdf Signer,O=Test", key.getPublic(), "CN=Pdf Signer,O=Test", key.getPrivate(), false, 5, 10));
		HashAlgorithm sha256 = HashAlgorithmRegistry.lookupHashAlgorithm("SHA-256");
		// The CRL carries a three-byte signature; the test only stores it, reads it back and
		// removes it.
		CrlResponse crl = new CrlResponse(new SignatureAlgorithmId(OidRegistry.fromBytes(OidRegistry.SHA_RSA_OID),
				new Asn1AlgorithmIdentifier(sha256.getOid(), sha256.getParams())), cert.getIssuer(), new Date(1_700_000_000_000L),
				new Date(1_700_100_000_000L), BigInteger.ONE);
		crl.setSignature(new byte[] {1, 2, 3});
		PdfDssEditor editor = new PdfDssEditor(signedPdf(key, cert, false));
		// The encoded CRL is attached to signature 0, and the bytes are reparsed by a new editor,
		// so the CRL is read from the file rather than from memory.
		editor.addCrl(new RevocationInfo(2, null, null, crl.getEncoded()), 0);
		PdfDssEditor withCrl = new PdfDssEditor(editor.getPdfBytes());
		assertEquals(1, withCrl.getCrlEntries(0).length);
		// Removes the single entry just read back, again for signature 0.
		withCrl.removeCrl(withCrl.getCrlEntries(0)[0], 0);
		byte[] withoutCrl = withCrl.getPdfBytes();
		// Reparsing shows the removal reached the bytes, and the following check shows the
		// signature still verifies afterwards.
		assertEquals(0, new PdfDssEditor(withoutCrl).getCrlEntries(0).length);
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(new PdfDssEditor(withoutCrl).verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
	}

	@Test
	void rejectsAPdfWithoutSignature() {
		// The constructor itself throws, so no editor is ever built for an unsigned PDF.
		assertThrows(PdfSignatureException.class, () -> new PdfDssEditor(TestPdfs.onePage()));
	}
}
