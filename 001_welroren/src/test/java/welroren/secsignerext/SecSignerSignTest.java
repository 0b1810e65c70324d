package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop signer's job, headless: SecSignerApplication opens a soft key (PKCS#12) whose CA its
 * resource JAR trusts, and signs a PDF made here through createSignatureRequest; the PDF signature
 * verifies.
 */
class SecSignerSignTest {

	@TempDir
	Path dir;

	@Test
	void signsAPdfWithASoftKey() throws Exception {
		System.setProperty("java.awt.headless", "true");
		KeyPair caKey = TestCerts.rsaKey();
		KeyPair userKey = TestCerts.rsaKey();
		byte[] ca = TestCerts.issue("CN=Test Root,O=Test", caKey.getPublic(), "CN=Test Root,O=Test", caKey.getPrivate(), true, 1, 10);
		byte[] user = TestCerts.issue("CN=Desk Signer,O=Test", userKey.getPublic(), "CN=Test Root,O=Test", caKey.getPrivate(), false, 2, 10);

		// the resource JAR of the installation trusts the CA
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			zip.putNextEntry(new ZipEntry("certs/TestRoot.cer"));
			zip.write(ca);
			zip.closeEntry();
		}
		FileUtil.writeBytes(dir.resolve("SecSigner.jar").toFile(), jar.toByteArray());

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", userKey.getPrivate(), "secret".toCharArray(), new Certificate[] {
				cf.generateCertificate(new java.io.ByteArrayInputStream(user)), cf.generateCertificate(new java.io.ByteArrayInputStream(ca)) });
		File p12 = dir.resolve("signer.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "secret".toCharArray());
		}

		// no wait dialogs without a display
		SecSignerApplication app = new SecSignerApplication() {
			@Override
			public void showProgress(String mess) {
			}

			@Override
			public void hideProgress() {
			}
		};
		app.installPath = dir.toString();
		app.init();
		app.initSigner(new SoftKeySigner.KeyFileSource() {
			public String getKeyFileName(int index) {
				return 0 == index ? p12.getPath() : null;
			}

			public String getCertFileName(int index) {
				return null;
			}
		}, true, "signer", new SignOptions("secret", "Test key"));
		assertEquals(SignerEngine.Status.READY, app.getSignerStatus());

		PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
		byte[] covered = pdf.signDocument(0, new Date(), null, null, false);
		CmsSignatureRequest request = (CmsSignatureRequest) app.createSignatureRequest(covered, null, "Approved", null, new HashUtils(), null,
				"contract.pdf".getBytes(StandardCharsets.UTF_8), null, null, SignatureType.PADES, false, 0, null, null, null);
		request.sign();
		pdf.writeSignature(request.getSignature());

		PdfDssEditor signed = new PdfDssEditor(pdf.getRawBytes());
		assertEquals(1, signed.getSignerInfoCount());
		assertEquals("Desk Signer", signed.getSignerName(0));
		assertEquals("Approved", signed.getSignerDescription(0));
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(signed.verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
		app.dispose();
	}
}
