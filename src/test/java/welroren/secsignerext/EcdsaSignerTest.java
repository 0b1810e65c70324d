/*
 * Tests elliptic-curve signing and key agreement. Two generated key pairs sign, verify and derive
 * a shared secret, and a set of named curves is resolved from their identifiers, some of them also
 * generating keys and signing. Each signature is encoded, then decoded back into an ASN.1 sequence
 * before verify, so the whole sign, encode, decode and verify path is exercised.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/** ECDSA and ECDH on the ephemeral secp521r1 keys of EcKeyGenerator (needs EcCurveParams in the build). */
class EcdsaSignerTest {

	@Test
	void signsVerifiesAndAgreesOnASecret() throws Exception {
		SecureRandom random = new SecureRandom();
		EcKeyGenerator generator = new EcKeyGenerator();
		// Two independent key pairs; the curve is taken from the first public key and used for
		// every operation below.
		EcPrivateKey alice = generator.generateKeyPair(random);
		EcPrivateKey bob = generator.generateKeyPair(random);
		EcCurveParams curve = alice.getPublicKey().getCurve();
		byte[] hash = HashUtils.hash("signature activation data".getBytes(StandardCharsets.UTF_8));

		EcdsaSigner signer = new EcdsaSigner(curve);
		Asn1Sequence signature = (Asn1Sequence) Asn1Decoder.decode(signer.sign(alice.getPrivateKey(), hash, random).getEncoded());
		assertTrue(signer.verify(signature, hash, alice.getPublicKey()));
		// Verification has to fail both with the other key and with a different hash, here the
		// hash of the hash.
		assertFalse(signer.verify(signature, hash, bob.getPublicKey()));
		assertFalse(signer.verify(signature, HashUtils.hash(hash), alice.getPublicKey()));

		// Each side combines its own private key with the other's public key, and both must get
		// the same bytes.
		assertArrayEquals(curve.deriveSharedSecret(alice.getPrivateKey(), bob.getPublicKey()),
				curve.deriveSharedSecret(bob.getPrivateKey(), alice.getPublicKey()));
		byte[] encoded = alice.getPublicKey().encode();
		// 133 bytes fits an uncompressed point on a 521-bit curve: one prefix byte plus two
		// coordinates of 66 bytes each (521 bits round up to 66 bytes).
		assertEquals(133, encoded.length);
		// Decoding the encoded point gives back the same X coordinate.
		assertEquals(alice.getPublicKey().getX(), new EcdhAgreement(curve, encoded).getX());
	}
	@Test
	void namedCurvesAreFoundByTheirIdentifierAndSign() throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] hash = HashUtils.hash("sealed".getBytes(StandardCharsets.UTF_8));
		// Curves in this list are resolved, then also generate a key and sign; the second list
		// only checks that the identifier survives the round trip.
		for (byte[] oid : new byte[][] { OidRegistry.thirdNamedCurve, OidRegistry.fifthNamedCurve, OidRegistry.brainpoolP256r1,
				OidRegistry.brainpoolP384t1 }) {
			EcCurveParams curve = EcCurveParams.fromAsn1(new OidRegistry(oid));
			assertArrayEquals(oid, curve.getOid());
			// Two separate lookups must compare equal, so equality is by value and not by
			// identity.
			assertEquals(curve, EcCurveParams.fromAsn1(new OidRegistry(oid)));
			EcPrivateKey key = curve.generatePrivateKey(random);
			EcdsaSigner signer = new EcdsaSigner(curve);
			Asn1Sequence signature = (Asn1Sequence) Asn1Decoder.decode(signer.sign(key.getPrivateKey(), hash, random).getEncoded());
			assertTrue(signer.verify(signature, hash, key.getPublicKey()), curve.toString());
		}
		for (byte[] oid : new byte[][] { OidRegistry.firstNamedCurve, OidRegistry.secondNamedCurve, OidRegistry.fourthNamedCurve,
				OidRegistry.sixthNamedCurve, OidRegistry.seventhNamedCurve, OidRegistry.eighthNamedCurve, OidRegistry.brainpoolP160r1,
				OidRegistry.brainpoolP192t1, OidRegistry.brainpoolP224r1, OidRegistry.brainpoolP512t1 }) {
			assertArrayEquals(oid, EcCurveParams.fromAsn1(new OidRegistry(oid)).getOid());
		}
		assertEquals("secp256r1", EcCurveParams.fromAsn1(new OidRegistry(OidRegistry.thirdNamedCurve)).toString());
		// An identifier that matches no known curve is rejected with ParseException.
		assertThrows(ParseException.class, () -> EcCurveParams.fromAsn1(new OidRegistry("1.2.3.4")));
	}
}
