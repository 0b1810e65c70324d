/*
 * Builds a stored secret in the layout SecretDecryptor reads: its prefix, then Base64 of a 12-byte
 * IV followed by AES-GCM ciphertext and tag. The random 256-bit key is passed in the system
 * property welroren.secretKey. The org id is bound as additional authenticated data, so decrypting
 * for another org fails, and so does decrypting once the key property is gone. A value without the
 * prefix comes back unchanged.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The password of a remote signature provider, kept plain or encrypted for its org. */
class SecretDecryptorTest {

	@AfterEach
	void clearKey() {
		// Runs even when an assertion fails midway, so no later test sees this key.
		System.clearProperty("welroren.secretKey");
	}

	@Test
	void decryptsTheSecretsOfItsOrgOnly() throws Exception {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		System.setProperty("welroren.secretKey", Base64.getEncoder().encodeToString(key));
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		// Org 7 is bound as an 8-byte big-endian long; with org 8 the bound bytes differ, so the
		// tag check fails.
		cipher.updateAAD(ByteBuffer.allocate(8).putLong(7L).array());
		byte[] ct = cipher.doFinal("provider-pw".getBytes(StandardCharsets.UTF_8));
		// A 128-bit tag adds 16 bytes, so the 11-byte "provider-pw" becomes 27 bytes of ciphertext
		// and 39 bytes with the IV, before Base64.
		String stored = SecretDecryptor.ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + ct.length).put(iv).put(ct).array());

		SecretDecryptor decryptor = new SecretDecryptor();
		assertEquals("provider-pw", decryptor.decrypt(stored, 7L));
		assertEquals("entered as is", decryptor.decrypt("entered as is", 7L));
		assertThrows(ServiceException.class, () -> decryptor.decrypt(stored, 8L));
		System.clearProperty("welroren.secretKey");
		assertThrows(ServiceException.class, () -> decryptor.decrypt(stored, 7L));
	}
}
