package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the secrets an org keeps in its configuration, e.g. the passwords of remote signature
 * providers. A secret is kept as entered, or encrypted as "{AES-GCM}" followed by the Base64 of a
 * 12 byte IV and the AES-GCM ciphertext, whose additional data is the org ID; the AES key is the
 * Base64 value of the system property "welroren.secretKey" (or the environment variable
 * WELROREN_SECRET_KEY).
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SecretDecryptor {

	public static final String ENCRYPTED_PREFIX = "{AES-GCM}";

	private static final String KEY_PROPERTY = "welroren.secretKey";

	/**
	 * The plain secret.
	 *
	 * @throws ServiceException when an encrypted secret cannot be decrypted: no key is set, or the
	 *           secret was encrypted with another key or for another org.
	 */
	public String decrypt(String secret, Long orgId) throws ServiceException {
		if (null == secret || !secret.startsWith(ENCRYPTED_PREFIX)) {
			return secret;
		}
		String key = System.getProperty(KEY_PROPERTY);
		if (null == key) {
			key = System.getenv("WELROREN_SECRET_KEY");
		}
		if (null == key || key.isEmpty()) {
			throw new ServiceException("Cannot decrypt a secret of org " + orgId + ": no key is set in " + KEY_PROPERTY + ".");
		}
		try {
			final byte[] data = Base64.getDecoder().decode(secret.substring(ENCRYPTED_PREFIX.length()));
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
					new GCMParameterSpec(128, data, 0, 12));
			cipher.updateAAD(ByteBuffer.allocate(8).putLong(null == orgId ? 0L : orgId).array());
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceException("Cannot decrypt a secret of org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
