package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop signer's job, headless: the wizard's model signs a PDF with a soft key (PKCS#12)
 * whose CA the installation's resource JAR trusts, as its signer dialog does; the PDF signature
 * verifies, and a wrong key password is refused without touching the document.
 */
class SecSignerSignTest {

	@TempDir
	Path dir;

	@Test
	void signsAPdfWithASoftKey() throws Exception {
		File p12 = trustedSoftKey();
		SecSignerApplication app = application();
		VerifierModel model = new VerifierModel(new SignerResources(new DefaultStyleFactory(app.storage(), null), app.getSettings()));
		model.setApplication(app);
		byte[] unsigned = TestPdfs.onePage();
		model.setDocument(unsigned);
		ServiceException refused = assertThrows(ServiceException.class, () -> model.signDocument(p12.getPath(), "wrong", null));
		assertTrue(refused.getMessage().contains("password"), refused.getMessage());
		assertSame(unsigned, model.getDocument());

		model.signDocument(p12.getPath(), "secret", "Approved");
		assertEquals(SignerEngine.Status.READY, app.getSignerStatus());

		PdfDssEditor signed = new PdfDssEditor(model.getDocument());
		assertEquals(1, signed.getSignerInfoCount());
		assertEquals("Desk Signer", signed.getSignerName(0));
		assertEquals("Approved", signed.getSignerDescription(0));
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(signed.verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
		app.dispose();
	}

	/** A PDF cut off before its cross-reference table: the signed file lists all objects in its one table. */
	@Test
	void signsAPdfWhoseCrossReferenceWasRebuilt() throws Exception {
		File p12 = trustedSoftKey();
		SecSignerApplication app = application();
		VerifierModel model = new VerifierModel(new SignerResources(new DefaultStyleFactory(app.storage(), null), app.getSettings()));
		model.setApplication(app);
		byte[] whole = TestPdfs.onePage();
		model.setDocument(Arrays.copyOf(whole, new String(whole, StandardCharsets.ISO_8859_1).indexOf("xref\n")));

		model.signDocument(p12.getPath(), "secret", null);

		PdfDssEditor signed = new PdfDssEditor(model.getDocument());
		assertEquals(1, signed.getDocument().getPageCount());
		List<ValidationMessage> messages = new ArrayList<>();
		assertTrue(signed.verifySignatureWithPolicy(0, null, null, true, false, messages), messages.toString());
		assertFalse(new String(model.getDocument(), StandardCharsets.ISO_8859_1).contains("/Prev"));
		app.dispose();
	}

	/** Without a certificate stack address, a key whose CA is not trusted is refused and no download is offered. */
	@Test
	void refusesAnUntrustedKeyWithoutOfferingADownload() throws Exception {
		SecSignerApplication app = application();
		File p12 = trustedSoftKey(); // written after the application read its resource JAR, so its CA is not trusted
		VerifierModel model = new VerifierModel(new SignerResources(new DefaultStyleFactory(app.storage(), null), app.getSettings()));
		model.setApplication(app);
		model.setDocument(TestPdfs.onePage());
		ServiceException refused = assertThrows(ServiceException.class, () -> model.signDocument(p12.getPath(), "secret", null));
		assertTrue(refused.getMessage().contains("ist nicht gültig"), refused.getMessage());
		app.dispose();
	}

	/** A PKCS#12 soft key of "Desk Signer" (password "secret") whose CA the installation's resource JAR trusts. */
	private File trustedSoftKey() throws Exception {
		System.setProperty("java.awt.headless", "true");
		KeyPair caKey = TestCerts.rsaKey();
		KeyPair userKey = TestCerts.rsaKey();
		byte[] ca = TestCerts.issue("CN=Test Root,O=Test", caKey.getPublic(), "CN=Test Root,O=Test", caKey.getPrivate(), true, 1, 10);
		byte[] user = TestCerts.issue("CN=Desk Signer,O=Test", userKey.getPublic(), "CN=Test Root,O=Test", caKey.getPrivate(), false, 2, 10);

		// the resource JAR of the installation holds the trusted CA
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
		return p12;
	}

	private SecSignerApplication application() throws Exception {
		// no wait dialogs without a display
		SecSignerApplication app = new SecSignerApplication() {
			@Override
			public void showProgress(String mess) {
			}

			@Override
			public void hideProgress() {
			}

			@Override
			public boolean downloadCertStack() {
				throw new AssertionError("A certificate stack download was offered.");
			}
		};
		app.installPath = dir.toString();
		app.init();
		return app;
	}

	@Test
	void startsWithTheArchiveTheBuildMakes() throws Exception {
		SecSignerApplication app = new SecSignerApplication();
		app.init();
		assertTrue(app.storage().getEntryNames().stream().noneMatch(name -> name.endsWith(".cer")));
		app.dispose();
	}
}
