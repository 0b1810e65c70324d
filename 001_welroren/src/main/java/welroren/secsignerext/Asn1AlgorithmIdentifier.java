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

	@Override
	public ASN1Encodable toAsn1() {
		return null == parameters ? new AlgorithmIdentifier(algorithm.toAsn1()) : new AlgorithmIdentifier(algorithm.toAsn1(), parameters.toAsn1());
	}
}
