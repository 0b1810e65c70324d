package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Checks an RSA signature over a digest the caller has already computed: PKCS#1 v1.5 when the
 * salt length is 0, else RSASSA-PSS with MGF1 over the same hash (RFC 8017).
 */
public final class RsaSignatureVerifier {

	private RsaSignatureVerifier() {
	}

	/** PSS with the hash given by its digest length (20, 32, 48 or 64 bytes). */
	public static boolean verify(final byte[] signature, final byte[] digest, final int saltLength, final int digestLength, final RsaPublicKey key) {
		final String name;
		switch (digestLength) {
			case 20: name = "SHA-1"; break;
			case 32: name = "SHA-256"; break;
			case 48: name = "SHA-384"; break;
			case 64: name = "SHA-512"; break;
			default:
				Logger.logError("No hash algorithm with a digest of " + digestLength + " bytes for an RSA signature.");
				return false;
		}
		final byte[] em = recover(signature, key);
		return em != null && verifyPss(em, digest, saltLength, key.getModulus().bitLength() - 1, name);
	}

	/** PKCS#1 v1.5 for a salt length of 0, else PSS, with the hash named by its algorithm identifier. */
	public static boolean verify(final byte[] signature, final byte[] digest, final int saltLength, final OidRegistry algorithm, final RsaPublicKey key) {
		if (saltLength > 0)
			return verify(signature, digest, saltLength, digest.length, key);
		final byte[] em = recover(signature, key);
		if (em == null)
			return false;
		final byte[] digestInfo;
		try {
			digestInfo = new DigestInfo(new AlgorithmIdentifier(algorithm.toAsn1(), DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			Logger.logStackTrace(e);
			return false;
		}
		// EM = 00 01 FF..FF 00 DigestInfo
		final int psLength = em.length - digestInfo.length - 3;
		if (psLength < 8 || em[0] != 0 || em[1] != 1 || em[psLength + 2] != 0)
			return false;
		for (int i = 2; i < psLength + 2; i++) {
			if (em[i] != (byte) 0xFF)
				return false;
		}
		final byte[] tail = new byte[digestInfo.length];
		System.arraycopy(em, psLength + 3, tail, 0, tail.length);
		return MessageDigest.isEqual(tail, digestInfo);
	}

	/** s^e mod n as an encoded message of the modulus length, null for a signature out of range. */
	private static byte[] recover(final byte[] signature, final RsaPublicKey key) {
		final BigInteger n = key.getModulus();
		final BigInteger s = new BigInteger(1, signature);
		if (s.compareTo(n) >= 0) {
			Logger.logWarning("The RSA signature is out of the key's range.");
			return null;
		}
		final byte[] m = s.modPow(key.getExponent(), n).toByteArray();
		final int k = (n.bitLength() + 7) / 8;
		final byte[] em = new byte[k];
		final int len = Math.min(m.length, k);
		System.arraycopy(m, m.length - len, em, k - len, len);
		return em;
	}

	private static boolean verifyPss(final byte[] encoded, final byte[] mHash, final int sLen, final int emBits, final String hashName) {
		final MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashName);
		} catch (NoSuchAlgorithmException e) {
			Logger.logStackTrace(e);
			return false;
		}
		final int hLen = md.getDigestLength();
		final int emLen = (emBits + 7) / 8;
		// with emBits = modBits - 1 a modulus of a multiple of 8 bits leaves a leading zero octet
		final byte[] em = new byte[emLen];
		System.arraycopy(encoded, encoded.length - emLen, em, 0, emLen);
		if (mHash.length != hLen || emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xBC)
			return false;
		final int dbLen = emLen - hLen - 1;
		final byte[] h = new byte[hLen];
		System.arraycopy(em, dbLen, h, 0, hLen);
		final int topBits = 8 * emLen - emBits;
		if ((em[0] & (0xFF << (8 - topBits)) & 0xFF) != 0)
			return false;
		final byte[] db = new byte[dbLen];
		for (int counter = 0, pos = 0; pos < dbLen; counter++, pos += hLen) {
			md.update(h);
			md.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
			final byte[] block = md.digest();
			for (int i = 0; i < hLen && pos + i < dbLen; i++)
				db[pos + i] = (byte) (em[pos + i] ^ block[i]);
		}
		db[0] &= (byte) (0xFF >>> topBits);
		final int psLen = dbLen - sLen - 1;
		for (int i = 0; i < psLen; i++) {
			if (db[i] != 0)
				return false;
		}
		if (db[psLen] != 1)
			return false;
		md.update(new byte[8]);
		md.update(mHash);
		md.update(db, dbLen - sLen, sLen);
		return MessageDigest.isEqual(md.digest(), h);
	}
}
