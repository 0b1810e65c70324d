package welroren.secsignerext;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Hashes data and encodes hashes for RSA signatures: DigestInfo (PKCS#1 v1.5) and EMSA-PSS (RFC 8017).
 */
public final class DigestEncoder {

	private DigestEncoder() {
	}

	/** Returns the SHA-256 hash of the data. */
	public static byte[] encode(byte[] data) {
		return encode(data, new HashUtils());
	}

	/** Returns the hash of the data with the algorithm, without touching the state of the given digest. */
	public static byte[] encode(byte[] data, HashAlgorithm alg) {
		HashAlgorithm h = alg.newInstance();
		h.update(data);
		return h.digest();
	}

	/** Returns the DER DigestInfo of a SHA-256 hash. */
	public static byte[] encodeDigestInfo(byte[] digest) {
		return encodeDigestInfo(digest, new HashUtils());
	}

	/** Returns the DER DigestInfo of a hash made with the algorithm. */
	public static byte[] encodeDigestInfo(byte[] digest, HashAlgorithm alg) {
		try {
			return new org.bouncycastle.asn1.x509.DigestInfo(new AlgorithmIdentifier(alg.getOid().toAsn1(), DERNull.INSTANCE), digest).getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode a DigestInfo", e);
		}
	}

	/**
	 * Parses a DER DigestInfo.
	 * @param expected the algorithm the hash must be made with, or null for any.
	 */
	public static DigestInfo parseDigestInfo(byte[] der, HashAlgorithm expected) throws ParseException {
		org.bouncycastle.asn1.x509.DigestInfo di;
		try {
			di = org.bouncycastle.asn1.x509.DigestInfo.getInstance(der);
		} catch (RuntimeException e) {
			throw new ParseException("Not a DigestInfo: " + e.getMessage(), 0);
		}
		OidRegistry oid = new OidRegistry(di.getAlgorithmId().getAlgorithm().getId());
		if (null != expected && !expected.getOid().equals(oid)) {
			throw new ParseException("The DigestInfo holds a hash of " + oid + " instead of " + expected.getName(), 0);
		}
		return new DigestInfo(oid, di.getDigest());
	}

	/**
	 * Pads a message for an RSA operation as PKCS#1 v1.5 does: 00 | blockType | padding | 00 | message.
	 * Block type 1 pads with FF bytes (signatures), block type 2 with random non-zero bytes.
	 */
	public static byte[] pkcs1Pad(byte[] message, int length, byte blockType) {
		if (message.length > length - 11) throw new IllegalArgumentException("The message is too long to pad to " + length + " bytes");
		byte[] em = new byte[length];
		em[1] = blockType;
		int psEnd = length - message.length - 1;
		if (1 == blockType) {
			Arrays.fill(em, 2, psEnd, (byte) 0xFF);
		} else {
			SecureRandom random = new SecureRandom();
			for (int i = 2; i < psEnd; i++) {
				do em[i] = (byte) random.nextInt(256); while (0 == em[i]);
			}
		}
		System.arraycopy(message, 0, em, psEnd + 1, message.length);
		return em;
	}

	/**
	 * Encodes a hash as EMSA-PSS (RFC 8017, 9.1.1) with MGF1 over the same digest.
	 * @param mHash the hash of the message.
	 * @param alg the digest that made the hash.
	 * @param emLength the length of the encoded message in bytes: the modulus length, whose top
	 *        bit stays clear.
	 * @param salt the random salt.
	 */
	public static byte[] encodePss(byte[] mHash, HashAlgorithm alg, int emLength, byte[] salt) {
		HashAlgorithm h = alg.newInstance();
		int hLen = h.getDigestLength();
		if (emLength < hLen + salt.length + 2) throw new IllegalArgumentException("The encoded message length " + emLength + " is too short");
		h.update(new byte[8]);
		h.update(mHash);
		h.update(salt);
		byte[] hash = h.digest();
		byte[] db = new byte[emLength - hLen - 1];
		db[db.length - salt.length - 1] = 1;
		System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
		byte[] mask = mgf1(hash, db.length, h);
		for (int i = 0; i < db.length; i++) db[i] ^= mask[i];
		db[0] &= 0x7F;
		byte[] em = new byte[emLength];
		System.arraycopy(db, 0, em, 0, db.length);
		System.arraycopy(hash, 0, em, db.length, hLen);
		em[emLength - 1] = (byte) 0xBC;
		return em;
	}

	private static byte[] mgf1(byte[] seed, int length, HashAlgorithm h) {
		byte[] mask = new byte[length];
		int hLen = h.getDigestLength();
		for (int counter = 0, pos = 0; pos < length; counter++, pos += hLen) {
			h.update(seed);
			h.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
			byte[] block = h.digest();
			System.arraycopy(block, 0, mask, pos, Math.min(hLen, length - pos));
		}
		return mask;
	}
}
