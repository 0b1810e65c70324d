package welroren.secsignerext;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Signature provider which uses Utimaco HSMs.
 */
public class UtimacoSigner {
	
	/** The only one instance, practically singleton. */
	private static volatile UtimacoSigner instance;
	
	/** Returns the signer instance, after logging in, such that it can be used to sign something.
	 * @throws CertificateException2 */
	public static UtimacoSigner getInstance() throws CertificateException2 {
		if (instance == null)
			synchronized (lock) {
				if (instance == null) instance = new UtimacoSigner();
			}
		return instance;
	}
	
	private static final Object lock = new Object();
	
	private String device;
	private String userName;
	private String password;
	private CryptoServerCXI_2 cryptoServer;
	
	/** Creates a provider for signing using the connected Utimaco HSM.
	 * @throws CertificateException2 */
	private UtimacoSigner() throws CertificateException2 {
		this (
			RequestContext.current().getServerConfig().getUtimacoDevice(),
			RequestContext.current().getServerConfig().getUtimacoUserName(),
			RequestContext.current().getServerConfig().getUtimacoUserPassword());
	}
	
	/** Creates a Utimaco signer for the given credential data. */
	public UtimacoSigner(@NotNull String hsmDevice, @NotNull String hsmUserName, @NotNull String hsmUserPasswd) throws CertificateException2 {
		// Null credentials fail here with a NullPointerException, before any connection to the HSM
		// is tried.
		Objects.requireNonNull(hsmDevice, "Cannot create Utimaco HSM object since hsmDevice is null");
		Objects.requireNonNull(hsmUserName, "Cannot create Utimaco HSM object since hsmUserName is null");
		Objects.requireNonNull(hsmUserPasswd, "Cannot create Utimaco HSM object since hsmUserPasswd is null");
		this.device = hsmDevice;
		this.userName = hsmUserName;
		this.password = hsmUserPasswd;
		// Every logon failure, checked or not, becomes a CertificateException2 with the original
		// cause attached.
		try { logon(); } catch (Exception ce) {
			throw new CertificateException2(false, "Utimaco HSM login failed.", ce); 
		}
	} // ctor(hsmDevice, hsmUserName, hsmUserPasswd)
	
	/** Finds a key with the given name and spec in the connected Utimaco HSM.
	  * @return the key listed with these parameters, or null if no such key was found.
	  * @throws CertificateException2 */
	private final CryptoServerCXI_2.Key findKeyByAlias(String keyName, Long keySpec) throws CertificateException2 {
		CryptoServerCXI_2.KeyAttributes[] keys; 
		
		// List keys
		try {
			CryptoServerCXI_2.KeyAttributes keyTemplate = new CryptoServerCXI_2.KeyAttributes();
			keyTemplate.setName(keyName);
			// A null spec leaves the specifier unset, so a key with this name matches whatever its
			// specifier.
			if (null != keySpec) keyTemplate.setSpecifier(keySpec.intValue());
			keys = cryptoServer.listKeys(keyTemplate);
		} catch (Exception ex) {
			throw new CertificateException2(false, 
				"Could not list the key with the alias '" + keyName + "', keySpec=" + keySpec + " in the Utimaco HSM: " + ex.getMessage(), ex);
		}
		
		// More than one matching key is an error
		int nKeys = keys == null ? 0 : keys.length;
		// Ambiguous names are rejected rather than resolved. Two keys with one name and no spec
		// make signing fail.
		if (1 < nKeys) throw new CertificateException2(false, 
			"Found " + nKeys + " keys with the alias '" + keyName + "', keySpec=" + keySpec + "  in the Utimaco HSM instead of 1.");
		
		// No matching key
		if (1 > nKeys) return null;
		
		// Get the identified key
		try {
			// The listing holds only attributes; findKey turns the single match into a key
			// reference usable for signing.
			return cryptoServer.findKey(keys[0]);
		} catch (Exception ex) {
			throw new CertificateException2(false, 
				"Could not find the key with the alias '" + keyName + "', keySpec=" + keySpec + "  in the Utimaco HSM: " + ex.getMessage(), ex);
		}
	} // Key findKeyByAlias(String keyName, Long keySpec)
	
	/** Signs the given hash with RSA-PSS using the key identified by the given name and spec.
	 * @param keyName the key name to look for.
	 * @param keySpec the key specifier to look for, or null for any.
	 * @param hashToSign the hash of the bytes to sign.
	 * @throws CertificateException2 */
	public byte[] sign(String keyName, Long keySpec, byte[] hashToSign) throws CertificateException2 { 
		CryptoServerCXI_2.Key foundKey = null;
		byte[] signature; 
		try {
			Logger.fine("Will locate the private key with alias '" + keyName + "', spec = " + keySpec + " in the Utimaco HSM.");
			// Errors from findKeyByAlias are wrapped a second time, so the HSM error sits two
			// causes deep.
			foundKey = findKeyByAlias(keyName, keySpec);
		} catch (Exception ex) {
			throw new CertificateException2(false,
				"Could not look for the private key with the alias '" + keyName + "', spec = " + keySpec + "  in the Utimaco HSM", ex);
		}
		if (null == foundKey) throw new CertificateException2(false,
				"Could not find the private key with the alias '" + keyName + "', spec = " + keySpec + "  in the Utimaco HSM to sign a hash."); 
		
		Logger.logNotice("Will send the SHA256 hash " + DeviceHashCodec.toHex(hashToSign)
				+ " to the Utimaco HSM for signature.");
		
		try {
			// The hash is sent as is, so the caller must hash beforehand. The mechanism value and
			// the PSS parameter block must stay consistent with what verifiers expect.
			signature = cryptoServer.sign (
				0,      //flags
				foundKey, // signKeyReference
				24640,
				new CryptoServerCXI_2.MechParamPSS (64, 64, 32).getEncoded(),
				hashToSign,
				null);
		} catch (Exception ex) {
			throw new CertificateException2(false, "Could not create a RSA-PSS signature at the Utimaco HSM.", ex);
		}
		Logger.logTrace("RSA PSS signed hash from Utimaco HSM: " + DeviceHashCodec.toHex(signature));
		return signature;
    } // sign(keyName, keySpec, hashToSign)
	
	/** Gets length-many bytes from the Utimaco HSM's random generator.
	 * @throws CertificateException2 */
	public byte[] generateRandomBytes(int length) throws CertificateException2 {
		byte[] bytes;
		try {			
			// Each call makes one HSM request, whatever the length.
			bytes = cryptoServer.generateRandom(length, 0);
		} catch (Exception ex) {
			throw new CertificateException2(false, "Could not request random numbers from the Utimaco HSM.", ex);
		}
		return bytes;
	} // byte[] generateRandomBytes(int length)
	
	/** Logs in at the Utimaco HSM at the device.
	 * @throws NumberFormatException 
	 * @throws CryptoServerException 
	 * @throws IOException */
	private final void logon() throws NumberFormatException, IOException, CryptoServerException {
		// This runs from the constructor, so a failed connect means no signer instance is created.
		cryptoServer = new CryptoServerCXI_2(
			device,
			3000);
		
		try {
		cryptoServer.setTimeout( 60000 ); // 60 seconds
		Logger.info("Utimaco HSM logon as '" + userName + "' at " + cryptoServer.getDevice() + ".");
		
		// The password is sent as UTF-8 bytes, so a password with non-ASCII characters must be set
		// up on the HSM with this encoding.
		cryptoServer.logon(userName, "", password.getBytes(StandardCharsets.UTF_8)); 
		// The logon happens only once per instance, so the session is kept alive between sign and
		// random requests.
		cryptoServer.keepSessionAlive(); 
		} catch (Exception ex) {
			cryptoServer.close();
			throw ex;
		}
	}//void logon()
	
}//Class
