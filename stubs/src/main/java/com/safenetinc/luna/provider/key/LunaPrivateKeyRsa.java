/*
 * Stand-in for the RSA private key handle of the SafeNet Luna HSM client library
 * (com.safenetinc.luna), which no package registry serves. It holds the key read from the key
 * store that stands in for the partition.
 */
package com.safenetinc.luna.provider.key;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class LunaPrivateKeyRsa extends LunaKey implements RSAPrivateKey {

	private static final long serialVersionUID = 1L;

	private final RSAPrivateKey key;

	LunaPrivateKeyRsa(RSAPrivateKey key) {
		this.key = key;
	}

	/** The key material, for the stand-in provider. */
	public RSAPrivateKey getKey() {
		return key;
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
