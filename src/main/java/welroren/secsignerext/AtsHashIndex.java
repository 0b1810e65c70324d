/*
 * Models an ATSHashIndexV3 as a hash algorithm plus three lists of hashes: for certificates, for
 * revocation data and for unsigned attribute values. The public constructor builds an index from a
 * HashAlgorithm's OID. fromAsn1 reads an encoded index: with four elements it takes the algorithm
 * from the first one, and with three it falls back to SHA-256. toAsn1 always writes the algorithm
 * first. An index that was read without one therefore gains an explicit algorithm element when it
 * is written again.
 */
package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * The ATSHashIndexV3 of an archive time-stamp (ETSI EN 319 122-1): the hashes of the
 * certificates, revocation data and each unsigned attribute value it protects.
 */
public class AtsHashIndex extends AsnObject {

	private final Asn1AlgorithmIdentifier hashAlgorithm;
	private final byte[][] certificateHashes;
	private final byte[][] revocationInfoHashes;
	private final byte[][] unsignedAttrValueHashes;

	public AtsHashIndex(HashAlgorithm md, byte[][] certificateHashes, byte[][] revocationInfoHashes, byte[][] unsignedAttrValueHashes) {
		// The algorithm identifier is built with null parameters.
		this(new Asn1AlgorithmIdentifier(md.getOid(), null), certificateHashes, revocationInfoHashes, unsignedAttrValueHashes);
	}

	private AtsHashIndex(Asn1AlgorithmIdentifier alg, byte[][] certs, byte[][] revocations, byte[][] values) {
		this.hashAlgorithm = alg;
		this.certificateHashes = certs;
		this.revocationInfoHashes = revocations;
		this.unsignedAttrValueHashes = values;
	}

	/** Reads an ATSHashIndexV3; the algorithm defaults to SHA-256. */
	static AtsHashIndex fromAsn1(ASN1Encodable encoded) throws ParseException {
		try {
			ASN1Sequence s = ASN1Sequence.getInstance(encoded);
			// Position of the first hash list. With four elements the algorithm sits at 0 and the
			// lists at 1 to 3. With three, i = 0, so the lists are read from 0, 1 and 2.
			int i = s.size() == 4 ? 1 : 0;
			Asn1AlgorithmIdentifier alg = i == 1 ? Asn1AlgorithmIdentifier.fromAsn1(s.getObjectAt(0))
					: new Asn1AlgorithmIdentifier(OidRegistry.fromBytes(OidRegistry.SHA256), null);
			return new AtsHashIndex(alg, octets(s.getObjectAt(i)), octets(s.getObjectAt(i + 1)), octets(s.getObjectAt(i + 2)));
		} catch (RuntimeException e) {
			throw new ParseException("Invalid ATSHashIndexV3: " + e.getMessage(), 0);
		}
	}

	/**
	 * Turns a SEQUENCE of OCTET STRINGs into an array of their contents in the same order; an
	 * empty sequence gives an empty array.
	 */
	private static byte[][] octets(ASN1Encodable seq) {
		ASN1Sequence s = ASN1Sequence.getInstance(seq);
		byte[][] result = new byte[s.size()][];
		for (int i = 0; i < result.length; i++) result[i] = ASN1OctetString.getInstance(s.getObjectAt(i)).getOctets();
		return result;
	}

	public Asn1AlgorithmIdentifier getHashAlgorithmIdentifier() {
		return hashAlgorithm;
	}

	public byte[][] getCertificateHashes() {
		return certificateHashes;
	}

	public byte[][] getRevocationInfoHashes() {
		return revocationInfoHashes;
	}

	public byte[][] getUnsignedAttrValueHashes() {
		return unsignedAttrValueHashes;
	}

	/** Version 3 hashes each attribute value on its own, not whole attributes. */
	public boolean hashesEachValue() {
		return true;
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(hashAlgorithm.toAsn1());
		// Writes the three lists in the fixed order that fromAsn1 reads them, each as its own
		// SEQUENCE of OCTET STRINGs.
		for (byte[][] hashes : new byte[][][] { certificateHashes, revocationInfoHashes, unsignedAttrValueHashes }) {
			ASN1EncodableVector h = new ASN1EncodableVector();
			for (byte[] b : hashes) h.add(new DEROctetString(b));
			v.add(new DERSequence(h));
		}
		return new DERSequence(v);
	}
}
