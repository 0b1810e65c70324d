/*
 * Builds the secp521r1 curve once from the Bouncy Castle named-curve table and generates key pairs
 * on it.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Random;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Generates ephemeral key pairs on the curve secp521r1.
 */
public class EcKeyGenerator {

	private final EcCurveParams curve;

	public EcKeyGenerator() throws ParseException {
		X9ECParameters p = SECNamedCurves.getByName("secp521r1");
		// The prime is the field characteristic, and a and b are converted from field elements to
		// BigInteger, followed by order n and cofactor h.
		curve = new EcCurveParams(p.getCurve().getField().getCharacteristic(), p.getCurve().getA().toBigInteger(),
				p.getCurve().getB().toBigInteger(), p.getN(), p.getH());
		// The base point G is set afterwards because the point itself needs the finished curve.
		curve.setBasePoint(new EcdhAgreement(curve, p.getG().getAffineXCoord().toBigInteger(), p.getG().getAffineYCoord().toBigInteger()));
	}

	/** Generates a private key and its public point. */
	public EcPrivateKey generateKeyPair(Random random) throws ParseException {
		return curve.generatePrivateKey(random);
	}
}
