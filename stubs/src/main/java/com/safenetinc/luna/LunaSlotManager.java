/*
 * Stand-in for the slot manager of the SafeNet Luna HSM client library (com.safenetinc.luna),
 * which no package registry serves. It offers one slot, backed by a PKCS#12 key store file:
 * system property "luna.keystore" (path), "luna.keystore.password" (the crypto officer PIN),
 * "luna.partition.label" (the token label of the slot).
 */
package com.safenetinc.luna;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class LunaSlotManager {

	private static LunaSlotManager instance;

	private KeyStore keyStore;

	public static synchronized LunaSlotManager getInstance() {
		if (null == instance) instance = new LunaSlotManager();
		return instance;
	}

	/** The slots of the partitions: one, numbered 0, when a key store is configured. */
	public int[] getSlotList() {
		return null == System.getProperty("luna.keystore") ? new int[0] : new int[] { 0 };
	}

	public boolean isTokenPresent(int slot) {
		return 0 == slot && new File(System.getProperty("luna.keystore", "")).isFile();
	}

	public String getTokenLabel(int slot) {
		return 0 == slot ? System.getProperty("luna.partition.label") : null;
	}

	/** Logs in by opening the key store with the PIN; false if the PIN does not open it. */
	public synchronized boolean login(int slot, UserRole role, String pin) {
		if (0 != slot || null == pin) return false;
		try (InputStream in = new FileInputStream(System.getProperty("luna.keystore"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pin.toCharArray());
			keyStore = ks;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The key store of the partition after login, else null. */
	public synchronized KeyStore getKeyStore(int slot) {
		return 0 == slot ? keyStore : null;
	}

	/** The PIN the partition was opened with. */
	public String getPin() {
		return System.getProperty("luna.keystore.password");
	}
}
