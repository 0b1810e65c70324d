/*
 * Decrypts the encrypted extension by hand with JCE to prove its XML encryption layout. The AES
 * key is wrapped with RSA-OAEP inside xenc:EncryptedKey, and the XML is AES-GCM ciphertext in
 * xenc:EncryptedData. Both sit under an eid:EncryptedAuthnRequestExtension element.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The eID AuthnRequestExtension is encrypted for the eID server's certificate: only the holder of
 * its private key gets the XML back.
 */
class AuthnRequestExtensionsTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<eid:AuthnRequestExtension xmlns:eid=\"http://bsi.bund.de/eID/\" Version=\"2\"/>";

	@Test
	void encryptsTheExtensionForTheHolderOfThePemCertificate() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] der = TestCerts.issue("CN=eID Server", key.getPublic(), "CN=eID Server", key.getPrivate(), true, 1, 10);
		// The certificate is passed as PEM text, so the encryptor has to parse that form.
		byte[] pem = CertificateUtil.toPem(der).getBytes(StandardCharsets.US_ASCII);

		XmlElement wrapper = AuthnRequestExtensions.encryptAuthnRequestExtension(XML, pem);
		assertEquals("eid:EncryptedAuthnRequestExtension", wrapper.getTagName());
		XmlElement data = wrapper.getChildren().get(0);
		assertEquals("xenc:EncryptedData", data.getTagName());
		// The parts are, in this order, the encryption method, the key info holding the encrypted
		// key, and the cipher data.
		List<XmlElement> parts = data.getChildren();
		assertEquals(XmlEncryptor.AES256_GCM, parts.get(0).getAttribute("Algorithm"));
		XmlElement encryptedKey = parts.get(1).getChildren().get(0);
		assertEquals("xenc:EncryptedKey", encryptedKey.getTagName());
		assertEquals(XmlEncryptor.RSA_OAEP_MGF1P, encryptedKey.getChildren().get(0).getAttribute("Algorithm"));

		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
		rsa.init(Cipher.DECRYPT_MODE, key.getPrivate(),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
		byte[] aesKey = rsa.doFinal(cipherValue(encryptedKey.getChildren().get(1)));
		byte[] value = cipherValue(parts.get(2));
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes of the cipher value are the GCM nonce, the tag is 128 bits long, and
		// the remaining bytes are decrypted.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, value, 0, 12));
		String xml = new String(aes.doFinal(value, 12, value.length - 12), StandardCharsets.UTF_8);
		assertEquals(XML, xml);
	}

	@Test
	void refusesAnythingButACertificate() {
		// Bytes that are not a certificate end in a RestException.
		assertThrows(RestException.class, () -> AuthnRequestExtensions.encryptAuthnRequestExtension(XML,
				"no certificate".getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * Base64-decodes the text of the first child of a cipher data element.
	 */
	private static byte[] cipherValue(XmlElement cipherData) {
		return Base64.getDecoder().decode(cipherData.getChildren().get(0).getText());
	}
}
