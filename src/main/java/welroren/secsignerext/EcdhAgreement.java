package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on an elliptic curve over a prime field: a public key, a base point or the result of a
 * key agreement. The point at infinity has no coordinates.
 */
public class EcdhAgreement {

	private final EcCurveParams curve;
	private final BigInteger x;
	private final BigInteger y;

	/** The point with the given affine coordinates, or the point at infinity if both are null. */
	public EcdhAgreement(EcCurveParams curve, BigInteger x, BigInteger y) {
		this.curve = curve;
		this.x = x;
		this.y = y;
	}

	/** Decodes the point from its uncompressed (04 | X | Y) or compressed (02/03 | X) form. */
	public EcdhAgreement(EcCurveParams curve, byte[] encoded) throws ParseException {
		this.curve = curve;
		ECPoint p;
		try {
			p = bcCurve(curve).decodePoint(encoded).normalize();
		} catch (RuntimeException e) {
			throw new ParseException("Not a point of the curve: " + e.getMessage(), 0);
		}
		this.x = p.isInfinity() ? null : p.getAffineXCoord().toBigInteger();
		this.y = p.isInfinity() ? null : p.getAffineYCoord().toBigInteger();
	}

	static ECCurve bcCurve(EcCurveParams c) {
		return new ECCurve.Fp(c.getPrime(), c.getCurveA(), c.getCurveB(), c.getOrder(), c.getCofactor());
	}

	ECPoint toBcPoint() {
		ECCurve c = bcCurve(curve);
		return null == x ? c.getInfinity() : c.createPoint(x, y);
	}

	static EcdhAgreement fromBcPoint(EcCurveParams curve, ECPoint p) {
		ECPoint n = p.normalize();
		return n.isInfinity() ? new EcdhAgreement(curve, null, null)
				: new EcdhAgreement(curve, n.getAffineXCoord().toBigInteger(), n.getAffineYCoord().toBigInteger());
	}

	/** Returns this point on the given curve. */
	public EcdhAgreement withCurve(EcCurveParams other) throws ParseException {
		EcdhAgreement p = new EcdhAgreement(other, x, y);
		if (null != x && !p.toBcPoint().isValid()) throw new ParseException("The point " + this + " is not on the curve.", 0);
		return p;
	}

	/** Returns k times this point. */
	public EcdhAgreement multiply(BigInteger k) {
		return fromBcPoint(curve, toBcPoint().multiply(k));
	}

	/** The affine X coordinate, null for the point at infinity. */
	public BigInteger getX() {
		return x;
	}

	/** The affine Y coordinate, null for the point at infinity. */
	public BigInteger getY() {
		return y;
	}

	public EcCurveParams getCurve() {
		return curve;
	}

	/** The uncompressed encoding: 04 | X | Y, each as long as the prime. */
	public byte[] encode() {
		return toBcPoint().getEncoded(false);
	}

	@Override
	public String toString() {
		return null == x ? "(infinity)" : "(" + x.toString(16) + ", " + y.toString(16) + ")";
	}
}
