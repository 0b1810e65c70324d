/*
 * Stand-in for the key handles of the SafeNet Luna HSM client library (com.safenetinc.luna),
 * which no package registry serves. Keys are read from the key store LunaSlotManager opened at
 * login.
 */
package com.safenetinc.luna.provider.key;

import java.security.Key;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.exception.LunaCryptokiException;

public abstract class LunaKey implements Key {

	private static final long serialVersionUID = 1L;

	/** CKR_KEY_HANDLE_INVALID: no such key. */
	private static final long CKR_KEY_HANDLE_INVALID = 0x60;
	/** CKR_USER_NOT_LOGGED_IN. */
	private static final long CKR_USER_NOT_LOGGED_IN = 0x101;

	/** Returns the private key of the alias in the slot's partition. */
	public static LunaKey LocateKeyByAlias(String alias, int slot) {
		KeyStore ks = LunaSlotManager.getInstance().getKeyStore(slot);
		if (null == ks) throw new LunaCryptokiException("Not logged in at slot " + slot, CKR_USER_NOT_LOGGED_IN, null);
		try {
			Key key = ks.getKey(alias, LunaSlotManager.getInstance().getPin().toCharArray());
			if (key instanceof RSAPrivateKey) return new LunaPrivateKeyRsa((RSAPrivateKey) key);
		} catch (Exception e) {
			throw new LunaCryptokiException("Cannot read the key " + alias + ": " + e.getMessage(), CKR_KEY_HANDLE_INVALID, e);
		}
		throw new LunaCryptokiException("No RSA private key with the alias " + alias, CKR_KEY_HANDLE_INVALID, null);
	}
}
