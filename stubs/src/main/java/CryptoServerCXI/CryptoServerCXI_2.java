/*
 * Stand-in for the Utimaco CryptoServer CXI client (CryptoServerCXI), which no package registry
 * serves. The "device" names a PKCS#12 key store file instead of an HSM address; logon opens it
 * with the password. Keys are the RSA private keys of the store: the alias is the key name, or
 * "name#specifier" for a key with a specifier. Signatures are really made (RSA-PSS over a given
 * SHA-256 hash, with BouncyCastle), random bytes come from the JDK's SecureRandom.
 */
package CryptoServerCXI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import CryptoServerAPI.CryptoServerException;

public class CryptoServerCXI_2 {

	/** The one mechanism of the stand-in: RSA-PSS over a SHA-256 hash. */
	public static final int MECH_RSA_PSS_SHA256 = 24640;
	/** The hash code of SHA-256 in the PSS parameters. */
	public static final int HASH_SHA256 = 64;

	private static final int E_NOT_LOGGED_ON = 1;
	private static final int E_LOGON_FAILED = 2;
	private static final int E_KEY_NOT_FOUND = 3;
	private static final int E_BAD_MECHANISM = 4;
	private static final int E_SIGN_FAILED = 5;

	private final String device;
	private int timeout;
	private KeyStore keyStore;
	private char[] password;
	private final SecureRandom random = new SecureRandom();

	/** The attributes a key is listed and searched by. */
	public static class KeyAttributes {
		private String name;
		private Integer specifier;

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setSpecifier(int specifier) {
			this.specifier = specifier;
		}

		public Integer getSpecifier() {
			return specifier;
		}
	}

	/** A key found on the device. */
	public static class Key {
		final String alias;

		Key(String alias) {
			this.alias = alias;
		}
	}

	/** The parameters of an RSA-PSS signature: hash, MGF1 hash and salt length. */
	public static class MechParamPSS {
		private final int hashAlgo;
		private final int mgfHashAlgo;
		private final int saltLength;

		public MechParamPSS(int hashAlgo, int mgfHashAlgo, int saltLength) {
			this.hashAlgo = hashAlgo;
			this.mgfHashAlgo = mgfHashAlgo;
			this.saltLength = saltLength;
		}

		public byte[] getEncoded() {
			return ByteBuffer.allocate(12).putInt(hashAlgo).putInt(mgfHashAlgo).putInt(saltLength).array();
		}
	}

	/** Opens a connection to the device: here, checks that the key store file exists. */
	public CryptoServerCXI_2(String device, int timeout) throws IOException, CryptoServerException {
		if (!new File(device).isFile()) throw new IOException("Cannot connect to the device " + device);
		this.device = device;
		this.timeout = timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getDevice() {
		return device;
	}

	/** Logs on: opens the key store with the password. */
	public void logon(String user, String key, byte[] password) throws CryptoServerException {
		char[] pw = new String(password, StandardCharsets.UTF_8).toCharArray();
		try (InputStream in = new FileInputStream(device)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			this.keyStore = ks;
			this.password = pw;
		} catch (Exception e) {
			throw new CryptoServerException(E_LOGON_FAILED, "Logon of " + user + " failed: " + e.getMessage());
		}
	}

	/** Closes the connection: drops the opened key store. */
	public void close() {
		this.keyStore = null;
		this.password = null;
	}

	/** Keeps the session open: nothing expires in the stand-in. */
	public void keepSessionAlive() throws CryptoServerException {
		loggedOn();
	}

	private KeyStore loggedOn() throws CryptoServerException {
		if (null == keyStore) throw new CryptoServerException(E_NOT_LOGGED_ON, "Not logged on");
		return keyStore;
	}

	/** Lists the keys whose name (and specifier, if set) match the template. */
	public KeyAttributes[] listKeys(KeyAttributes template) throws CryptoServerException {
		List<KeyAttributes> found = new ArrayList<>();
		try {
			for (String alias : Collections.list(loggedOn().aliases())) {
				String name = alias.contains("#") ? alias.substring(0, alias.indexOf('#')) : alias;
				Integer spec = alias.contains("#") ? Integer.valueOf(alias.substring(alias.indexOf('#') + 1)) : null;
				if (!keyStore.isKeyEntry(alias) || !name.equals(template.getName())) continue;
				if (null != template.getSpecifier() && !template.getSpecifier().equals(spec)) continue;
				KeyAttributes a = new KeyAttributes();
				a.setName(name);
				if (null != spec) a.setSpecifier(spec);
				found.add(a);
			}
		} catch (java.security.KeyStoreException e) {
			throw new CryptoServerException(E_KEY_NOT_FOUND, e.getMessage());
		}
		return found.toArray(new KeyAttributes[0]);
	}

	/** Returns the key with exactly these attributes. */
	public Key findKey(KeyAttributes attributes) throws CryptoServerException {
		String alias = attributes.getName() + (null == attributes.getSpecifier() ? "" : "#" + attributes.getSpecifier());
		try {
			if (!loggedOn().isKeyEntry(alias)) throw new CryptoServerException(E_KEY_NOT_FOUND, "No key " + alias);
		} catch (java.security.KeyStoreException e) {
			throw new CryptoServerException(E_KEY_NOT_FOUND, e.getMessage());
		}
		return new Key(alias);
	}

	/** Signs the hash with the key; only {@link #MECH_RSA_PSS_SHA256} is supported. */
	public byte[] sign(int flags, Key key, int mech, byte[] mechParam, byte[] hash, byte[] iv) throws CryptoServerException {
		if (MECH_RSA_PSS_SHA256 != mech) throw new CryptoServerException(E_BAD_MECHANISM, "Unsupported mechanism " + mech);
		ByteBuffer p = ByteBuffer.wrap(mechParam);
		if (HASH_SHA256 != p.getInt() || HASH_SHA256 != p.getInt()) throw new CryptoServerException(E_BAD_MECHANISM, "Only SHA-256 is supported");
		int saltLength = p.getInt();
		try {
			java.security.Key k = loggedOn().getKey(key.alias, password);
			if (!(k instanceof RSAPrivateKey)) throw new CryptoServerException(E_KEY_NOT_FOUND, "Not an RSA private key: " + key.alias);
			Signature sig = Signature.getInstance("NONEwithRSAPSS", new BouncyCastleProvider());
			sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, saltLength, 1));
			sig.initSign((RSAPrivateKey) k);
			sig.update(hash);
			return sig.sign();
		} catch (CryptoServerException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoServerException(E_SIGN_FAILED, "Signing failed: " + e.getMessage());
		}
	}

	/** Returns random bytes. */
	public byte[] generateRandom(int length, int flags) throws CryptoServerException {
		loggedOn();
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}
}
