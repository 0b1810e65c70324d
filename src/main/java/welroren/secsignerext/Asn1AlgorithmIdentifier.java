/*
 * Holds an algorithm OID and optional parameters, converts to and from the AlgorithmIdentifier of
 * Bouncy Castle, and compares instances by their encodings.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An AlgorithmIdentifier: the algorithm's object identifier and its optional parameters.
 */
public class Asn1AlgorithmIdentifier extends AsnObject {

	private final OidRegistry algorithm;
	private final AsnObject parameters;

	/** @param parameters the parameters, or null to leave them out. */
	public Asn1AlgorithmIdentifier(OidRegistry algorithm, AsnObject parameters) {
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	public OidRegistry getAlgorithm() {
		return algorithm;
	}

	public AsnObject getParameters() {
		return parameters;
	}

	/** The digest this identifier names. */
	public HashAlgorithm createHashAlgorithm() throws java.text.ParseException {
		return HashAlgorithm.forOid(algorithm);
	}

	/** Reads an AlgorithmIdentifier. */
	public static Asn1AlgorithmIdentifier fromAsn1(ASN1Encodable encoded) {
		AlgorithmIdentifier a = AlgorithmIdentifier.getInstance(encoded);
		// Absent parameters become null and are left out again by toAsn1, while an explicit NULL
		// is decoded into an object and kept, so both forms survive a round trip.
		return new Asn1AlgorithmIdentifier(new OidRegistry(a.getAlgorithm().getId()),
				null == a.getParameters() ? null : Asn1Decoder.fromAsn1(a.getParameters().toASN1Primitive()));
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash both come from the encode() bytes and so stay consistent; the same OID
		// with different parameter encodings compares unequal.
		return o instanceof Asn1AlgorithmIdentifier && java.util.Arrays.equals(encode(), ((Asn1AlgorithmIdentifier) o).encode());
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(encode());
	}

	@Override
	public ASN1Encodable toAsn1() {
		return null == parameters ? new AlgorithmIdentifier(algorithm.toAsn1()) : new AlgorithmIdentifier(algorithm.toAsn1(), parameters.toAsn1());
	}
}
