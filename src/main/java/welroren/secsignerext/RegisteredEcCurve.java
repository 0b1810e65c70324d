/*
 * Builds the parameters of a named elliptic curve from Bouncy Castle's curve tables, looked up by
 * the object identifier's encoded contents. The public constructor chains through a static lookup,
 * so the table entry is found before the superclass constructor runs. An unknown identifier throws
 * ParseException.
 */
package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * A registered elliptic curve whose domain parameters come from the standard curve tables by its object identifier.
 */
abstract class RegisteredEcCurve extends EcCurveParams {

	private final byte[] oid;
	private final String name;

	RegisteredEcCurve(byte[] oid, String name) throws ParseException {
		this(params(oid, name), oid, name);
	}

	private RegisteredEcCurve(X9ECParameters p, byte[] oid, String name) throws ParseException {
		super(p.getCurve().getField().getCharacteristic(), p.getCurve().getA().toBigInteger(), p.getCurve().getB().toBigInteger(),
				p.getN(), p.getH());
		this.oid = oid;
		this.name = name;
		// Set only after super() has stored the curve, since the base point is built on this
		// curve.
		super.setBasePoint(new EcdhAgreement(this, p.getG().getAffineXCoord().toBigInteger(), p.getG().getAffineYCoord().toBigInteger()));
	}

	private static X9ECParameters params(byte[] oid, String name) throws ParseException {
		// The array holds the identifier's contents without tag and length.
		X9ECParameters p = ECNamedCurveTable.getByOID(ASN1ObjectIdentifier.fromContents(oid));
		if (p == null)
			throw new ParseException("Unsupported elliptic curve " + name, 0);
		return p;
	}

	@Override
	public byte[] getOid() {
		return oid;
	}

	@Override
	public String toString() {
		return name;
	}
}
