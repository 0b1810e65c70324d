/*
 * Produces RSA-PSS signatures over SHA-256 hashes, either through a Luna HSM partition or, when
 * the partition label equals the fake label, with a PKCS#8 key file from the data directory.
 * getInstance lazily builds one shared signer from the current request's server config, while the
 * public constructor can build others. Outside fake mode, construction finds the partition's slot
 * and logs in, and sign later uses that slot ID to locate the key by alias.
 */
package welroren.secsignerext;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.UserRole;
import com.safenetinc.luna.exception.LunaCryptokiException;
import com.safenetinc.luna.provider.LunaProvider;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaPrivateKeyRsa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Security;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Signature provider which uses SafeNet Luna HSMs.
 */
public class LunaSigner {
	/**
	 * Stays -1 until login finds a slot whose token label equals the partition label, so a
	 * negative value means the partition was not found.
	 */
	private int slotId = -1;	 
	private LunaSlotManager slotManager;
	private String partitionLabel;
	private String userPin;
	/**
	 * True only for the fake partition label, in which case no slot manager, PIN, provider or
	 * login is set up.
	 */
	private boolean fakeMode;
	private static volatile LunaSigner instance;
	
	/** Returns the signer instance to sign something with. */
	public static LunaSigner getInstance() throws CertificateException2 {
		// The second null check inside the lock stops two threads from both creating an instance,
		// and the volatile field makes the finished instance visible to other threads.
		if (instance == null) {
			// Double-checked creation of the single instance.
			synchronized ("Fake-Partition-Test-Only-No-HSM") {
				if (instance == null) instance = new LunaSigner();
			}
		}
		return instance;
	}
	
	/** Creates a provider for signing using the connected SafeNet Luna HSM.
	 * @throws CertificateException2 */
	private LunaSigner() throws CertificateException2 {
		this(RequestContext.current().getServerConfig().getLunaPartitionLabel(), RequestContext.current().getServerConfig().getLunaUserPin());
	}
	
	/** Creates a Luna signer for the given partition label and user PIN. The fake partition
	 * label switches to a file based test mode without any HSM. */
	public LunaSigner(String partitionLabel, String userPin) throws CertificateException2 {
		this.partitionLabel = partitionLabel;			
		// Comparing the constant against partitionLabel gives false rather than an exception when
		// the label is null.
		fakeMode = "Fake-Partition-Test-Only-No-HSM".equals(partitionLabel);
		if (!fakeMode) {
			synchronized ("Fake-Partition-Test-Only-No-HSM") {
				if (null == slotManager) slotManager = LunaSlotManager.getInstance();
			}
			
			this.userPin = userPin;
			// Registers the provider that sign later requests by the name "LunaProvider".
			Security.addProvider(new LunaProvider());
			// Login must come after slotManager and userPin are set, since it reads both.
			login(); 
		}
	}
	
	/** Signs the given SHA256 hash with RSA-PSS using the key identified by the given label. */
	public byte[] sign(String keyLabel, byte[] hashToSign) throws CertificateException2 { 
		byte[] signature;
		if (fakeMode) {
			// The file name embeds the key label, so label "a" reads fake-HSM-key-a.pkcs8 from the
			// data directory.
			File key = new File(RequestContext.current().getDataDirectory(), "fake-HSM-key-" + keyLabel + ".pkcs8");
			Logger.logNotice("Will sign the SHA256 hash " + DeviceHashCodec.toHex(hashToSign) + " using a fake HSM key.");					
			try {
				byte[] pkcs8 = FileUtil.readBytes(key);
				PrivateKeyHolder kp = (PrivateKeyHolder) KeyParser.toPrivateKey(KeyParser.readPkcs8(new ByteArrayInputStream(pkcs8), "123456"));
				// Byte length of the modulus, rounded up: a 2048-bit modulus gives (2048 + 7) / 8
				// = 256.
				int pssInputLen = (kp.getModulus().bitLength() + 7) / 8;
				// Random bytes as long as the hash, 32 for SHA-256, go into the PSS encoding
				// together with the modulus length, and the encoded block is then signed with the
				// raw private key.
				byte[] pssInput = new byte[hashToSign.length];
				RequestContext.getSecureRandom().nextBytes(pssInput);
				pssInput = DigestEncoder.encodePss(hashToSign, new HashUtils(), pssInputLen, pssInput);
				// Returns here, so the closing signature log below is written only in HSM mode.
				return kp.sign(pssInput);
			} catch (Exception ex) {
				Logger.logStackTrace(ex);
				throw new CertificateException2(false, "Could not sign data using the fake HSM environment:" + ex);
			}
		} else {
			Logger.logNotice("Will locate the key with alias '" + keyLabel + "' in the slot " + slotId + " of the Luna HSM.");

			// Uses the slot ID found by login, and the cast expects the alias to name an RSA
			// private key.
			LunaPrivateKeyRsa rsaKey = (LunaPrivateKeyRsa)LunaKey.LocateKeyByAlias( keyLabel,slotId ); // get private key handle

			Logger.logNotice("Will send the SHA256 hash " + DeviceHashCodec.toHex(hashToSign)
				+ " to the Luna HSM for signature.");
			Signature sig = null; 
			try {
				// NONEwithRSAPSS does no hashing of its own, so the given hash is taken as the
				// already computed digest.
				sig = java.security.Signature.getInstance("NONEwithRSAPSS", "LunaProvider");
			} catch (Exception ex) { 
				String msg = "Could not initialize the RSA-PSS signature with the LunaProvider for the SafeNet HSM: " + ex.getMessage();
				throw new CertificateException2(false, msg, ex);
			}
			try {
				// SHA-256 for both the digest and MGF1, a 32-byte salt and trailer field 1,
				// matching a SHA-256 hash input.
				sig.setParameter(new PSSParameterSpec("SHA256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
				sig.initSign(rsaKey);
				sig.update(hashToSign);
				signature = sig.sign();
	 	    } catch (LunaCryptokiException ce) {
				// Shows the Cryptoki return value in hex, which the generic handler below would
				// not report.
				String msg = "Could not create a RSA-PSS signature at the SafeNet HSM. CRK value " + Long.toHexString(ce.GetCKRValue()) + ": " + ce; 
				throw new CertificateException2(false, msg, ce);
	 	    } catch (Exception ex) {
				String msg = "Could not create a RSA-PSS signature at the SafeNet HSM: " + ex.getMessage(); 
				throw new CertificateException2(false, msg, ex);
			}
		}
		Logger.logNotice("RSA PSS signed hash from Luna HSM: " + DeviceHashCodec.toHex(signature));
		return signature;
    } // sign()
	
	/** Gets the slot and logs in at the SecPKI Luna HSM partition. */
	private final void login() throws CertificateException2 {
			int[] slotList = this.slotManager.getSlotList();	
			Logger.logNotice("Number of active slots in the Luna HSM: " + slotList.length);
			// Every present token is checked and the loop never breaks, so if several carry the
			// label, the last matching slot wins.
			for (int slot : slotList) {
				if (this.slotManager.isTokenPresent(slot)) { 
					String tokenLabel = this.slotManager.getTokenLabel(slot);
					Logger.logNotice("Slot: " + slot + " token label: " + tokenLabel);
					if (this.partitionLabel.equals(tokenLabel)) {
						this.slotId = slot;
						Logger.logNotice("SecPKI's partition with the label '" + this.partitionLabel +
								"' on the Luna HSM found with slot ID " + this.slotId + ".");
					}
				}
			}
			if (0 > slotId) throw new CertificateException2(false,
				"SecPKI's partition with the label " + this.partitionLabel + " not found on the Luna HSM.");
			UserRole userRole = UserRole.CRYPTO_OFFICER;
			Logger.logNotice ("Logging in at the HSM with the user role " + userRole);
			// Logs in with the crypto officer role and the PIN from construction, and a false
			// result aborts construction.
			if (! this.slotManager.login(slotId, userRole, this.userPin)) {
				throw new CertificateException2(false, "Luna HSM login failed with user role " + userRole);
			}			
	}//void login()
	
}//Class
