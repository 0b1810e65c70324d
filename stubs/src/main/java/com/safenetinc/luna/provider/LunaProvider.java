/*
 * Stand-in for the JCA provider of the SafeNet Luna HSM client library (com.safenetinc.luna),
 * which no package registry serves. It offers the one signature LunaSigner uses, NONEwithRSAPSS
 * (RSA-PSS over a given hash), made with BouncyCastle on the key of the stand-in partition.
 */
package com.safenetinc.luna.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.safenetinc.luna.provider.key.LunaPrivateKeyRsa;

public class LunaProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public LunaProvider() {
		super("LunaProvider", "1.0", "Stand-in of the Luna HSM provider");
		put("Signature.NONEwithRSAPSS", PssSignature.class.getName());
	}

	/** RSA-PSS over a given hash with the key of a Luna key handle. */
	public static class PssSignature extends SignatureSpi {

		private final Signature delegate;

		public PssSignature() throws Exception {
			delegate = Signature.getInstance("NONEwithRSAPSS", new BouncyCastleProvider());
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			if (!(key instanceof LunaPrivateKeyRsa)) throw new InvalidKeyException("Not a key of the Luna partition");
			delegate.initSign(((LunaPrivateKeyRsa) key).getKey());
		}

		@Override
		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			delegate.initVerify(key);
		}

		@Override
		protected void engineSetParameter(AlgorithmParameterSpec params) {
			try {
				delegate.setParameter(params);
			} catch (Exception e) {
				throw new InvalidParameterException(e.getMessage());
			}
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("Not supported");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("Not supported");
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			delegate.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			delegate.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return delegate.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return delegate.verify(sigBytes);
		}
	}
}
