/*
 * Builds a PKCS#12 soft key in a temporary directory and one signing request with two entries: one
 * carrying the whole document, one carrying only its SHA-256 hash. SecPkiSigningClient signs both
 * using a connection to the local PostgreSQL database "test". Each returned signature must be a
 * detached CMS signature over the original bytes, with one signer that verifies against the
 * generated public key. The service locator is reset before and after, so the registered
 * connection does not outlive the test.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/** A signature request signed in this server with an uploaded PKCS#12 soft key. */
class SecPkiRequestSignatureTest {

	private static final byte[] DOCUMENT = "Trusted list to sign".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	@Test
	void signsADocumentAndASuppliedHashWithTheUploadedSoftKey() throws Exception {
		// The same key pair goes into the keystore and later verifies every signature, so a
		// signature made with any other key fails the check.
		KeyPair key = TestCerts.rsaKey();
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, key, "key-pin", "tl").toPath());

		DocumentSig document = new DocumentSig();
		document.setDocument(DOCUMENT);
		document.setDescription("list.txt");
		document.setSignatureFormatType(0);
		DocumentSig hashOnly = new DocumentSig();
		// Only the digest is set here; the verification below recomputes it over DOCUMENT, so it
		// has to be SHA-256 of exactly those bytes.
		hashOnly.setDocumentHash(MessageDigest.getInstance("SHA-256").digest(DOCUMENT));
		hashOnly.setDescription("list-hash");
		hashOnly.setSignatureFormatType(0);

		ReqSign request = new ReqSign();
		request.setEncryptedSoftkey(p12);
		request.setSoftkeyPassword("key-pin");
		request.setDocumentSig(new DocumentSig[] { document, hashOnly });

		SecPkiSignResult result;
		// the sign unit service of the request is given the request's database connection
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null)) {
			// Resetting first keeps a connection registered by an earlier test from being used by
			// the signing client.
			ServiceLocator.getInstance().reset();
			ServiceLocator.getInstance().register(Connection.class, connection);
			result = new SecPkiSigningClient(RequestContext.current(), null).requestSignature(request, 1L, connection);
		} finally {
			ServiceLocator.getInstance().reset();
		}

		assertEquals(0, result.getStatusCode(), result.getStatusMsg());
		assertEquals(2, result.getDocumentSigs().length);
		// both are detached signatures over the document: the second was made from its hash only
		for (DocumentSig signed : result.getDocumentSigs()) {
			// The signature bytes carry no content, so the document is supplied separately and
			// each signer's digest is checked against it.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), signed.getSignature());
			for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
				assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key.getPublic())));
			}
			// Exactly one signer per signature, so the loop above cannot pass vacuously over an
			// empty set.
			assertEquals(1, cms.getSignerInfos().size());
		}
	}
}
