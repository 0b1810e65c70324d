package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An ECDSA signature (r, s).
 */
public class EccSignatureValue {

	private final BigInteger r;
	private final BigInteger s;

	public EccSignatureValue(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}

	/** The DER form: SEQUENCE { INTEGER r, INTEGER s }. */
	public byte[] getEncoded() {
		Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(new Asn1Int(r));
		seq.add(new Asn1Int(s));
		return seq.encode();
	}
}
