package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Random;

/**
 * Holder of the definition of a supported elliptic curve, being either embedded (with object ID or domain
 * parameters) or explicitly defined via its domain parameters.
 */
public class EcCurveParams implements Comparable<EcCurveParams> {
    private BigInteger prime;
    private BigInteger curveA;
    private BigInteger curveB;
    private EcdhAgreement basePoint;
    private BigInteger order;
    private BigInteger cofactor;
    private byte[] encodedOid;

    
    /**
     * Retrieves the registered elliptic curve matching the provided domain parameters encoding.
     * 
     * @param params An instance of the <code>Asn1Sequence</code> holding the EC domain parameters or the
     *     <code>OidRegistry</code> of the curve's object identifier.
     * @return The elliptic curve instance having the provided domain params.
     */
    public static EcCurveParams fromAsn1(AsnObject params) throws ParseException {
        // Accepts two encodings: a sequence with explicit domain parameters, or an object
        // identifier of a registered curve. Any other type fails with ParseException.
        if (params instanceof Asn1Sequence) {
            // Specified curve

            Asn1Sequence curveSpec = (Asn1Sequence)params;

            // Check version (1 = ecpVer1)
            int version = ((Asn1Int)curveSpec.get(0)).getValue().intValue();
            // Sequence layout read here: 0 version, 1 field ID, 2 curve (a, b, optional seed), 3
            // base point, 4 order, 5 optional cofactor.
            if (version != 1)
                throw new ParseException("ECParameters.version has to be 1, not " + version, 0);

            // Get field ID
            Asn1Sequence fieldId = (Asn1Sequence)curveSpec.get(1);
            OidRegistry fieldType = (OidRegistry)fieldId.get(0);
            // Only prime fields are accepted, so the field ID's second element is read as the
            // prime.
            if (!fieldType.matches(OidRegistry.primeField))
                throw new ParseException("ECParameters.fieldID.fieldType " + fieldType + " not supported.", 0);

            BigInteger primeOrM = ((Asn1Int)fieldId.get(1)).getValue();

            // Get curve definition parameters
            Asn1Sequence curveDef = (Asn1Sequence)curveSpec.get(2);
            BigInteger paramA, paramB;
            try {
                // The octets are read as an unsigned big-endian value (signum 1), so a leading
                // byte of 0x80 or above still gives a positive coefficient.
                paramA = new BigInteger(1, ((Asn1OctetString)curveDef.get(0)).getOctets());
                paramB = new BigInteger(1, ((Asn1OctetString)curveDef.get(1)).getOctets());
            } catch (IOException e) {
                throw new ParseException("Could not get curve def params from ECParameters: " + e.getMessage(),0);
            }
            // A seed, if present, is read but not used.
            if (curveDef.size() > 2) {
                curveDef.get(2);
                Logger.logWarning("Ignoring the seed found in the EC domain parameters.");
            }

            // Get base point
            byte[] basePointBytes;
            try {
                basePointBytes = ((Asn1OctetString)curveSpec.get(3)).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not get base point from ECParameters: " + e.getMessage(), 0);
            }

            // Get order
            BigInteger order = ((Asn1Int)curveSpec.get(4)).getValue();

            // Get cofactor
            BigInteger cofactor = null;
            // The cofactor is optional; null lets the constructor derive it.
            if (curveSpec.size() > 5)
                cofactor = ((Asn1Int)curveSpec.get(5)).getValue();

            // The base point is attached after construction because decoding its bytes needs the
            // finished curve instance.
            EcCurveParams curveParams = new EcCurveParams(primeOrM, paramA, paramB, order, cofactor);
            curveParams.setBasePoint(new EcdhAgreement(curveParams, basePointBytes));
            return curveParams;
        } else if (params instanceof OidRegistry) {
            EcCurveParams named = fromOid((OidRegistry) params);
            named.encodedOid = ((OidRegistry) params).getOidBytes();
            return named;
        } else {
            throw new ParseException("Invalid EC param class", 0);
        }
    }

    private static EcCurveParams fromOid(OidRegistry params) throws ParseException {
        {
            // Each registered identifier yields a new instance on every call; an unknown
            // identifier fails with ParseException.
            if(params.matches(OidRegistry.firstNamedCurve))
                return new FirstNamedCurve();
            else if (params.matches(OidRegistry.secondNamedCurve))
                return new SecondNamedCurve();
            else if (params.matches(OidRegistry.thirdNamedCurve))
                return new ThirdNamedCurve();
            else if (params.matches(OidRegistry.fourthNamedCurve))
                return new FourthNamedCurve();
            else if (params.matches(OidRegistry.fifthNamedCurve))
                return new FifthNamedCurve();
            else if (params.matches(OidRegistry.sixthNamedCurve))
                return new SixthNamedCurve();
            else if (params.matches(OidRegistry.seventhNamedCurve))
                return new SeventhNamedCurve();
            else if (params.matches(OidRegistry.eighthNamedCurve))
                return new EighthNamedCurve();
            else if (params.matches(OidRegistry.brainpoolP160r1))
                return new BrainpoolP160r1Curve();
            else if (params.matches(OidRegistry.brainpoolP160t1))
                return new BrainpoolP160t1Curve();
            else if (params.matches(OidRegistry.brainpoolP192r1))
                return new BrainpoolP192r1Curve();
            else if (params.matches(OidRegistry.brainpoolP192t1))
                return new BrainpoolP192t1Curve();
            else if (params.matches(OidRegistry.brainpoolP224r1))
                return new BrainpoolP224r1Curve();
            else if (params.matches(OidRegistry.brainpoolP224t1))
                return new BrainpoolP224t1Curve();
            else if (params.matches(OidRegistry.brainpoolP256r1))
                return new BrainpoolP256r1Curve();
            else if (params.matches(OidRegistry.brainpoolP256t1))
                return new BrainpoolP256t1Curve();
            else if (params.matches(OidRegistry.brainpoolP384r1))
                return new BrainpoolP384r1Curve();
            else if (params.matches(OidRegistry.brainpoolP384t1))
                return new BrainpoolP384t1Curve();
            else if (params.matches(OidRegistry.brainpoolP512r1))
                return new BrainpoolP512r1Curve();
            else if (params.matches(OidRegistry.brainpoolP512t1))
                return new BrainpoolP512t1Curve();
            else {
                throw new ParseException("Unsupported elliptic curve " + params, 0);
            }
        }
    }

    
    /**
     * Instances the EC curve parameters constructed from the EC domain parameters.
     */
    public EcCurveParams(BigInteger primeP, BigInteger curveDefParamA, BigInteger curveDefParamB,
                         BigInteger orderNOfBasePoint, BigInteger cofactorH) throws ParseException {
        // The base point is not set here; the caller must set it before key generation, key
        // agreement, equals or toString.
        this.prime = primeP;
        this.curveA = curveDefParamA;
        this.curveB = curveDefParamB;
        this.order = orderNOfBasePoint;
        cofactor = cofactorH;
        // The derived cofactor is (prime + 1) / order rounded to the nearest integer. The curve
        // order lies within 2 * sqrt(prime) of prime + 1, so this gives the cofactor whenever the
        // order exceeds 4 * sqrt(prime).
        BigInteger cofactorP = prime.add(BigInteger.ONE).add(order.shiftRight(1)).divide(order);
        if (null == cofactorH)
            cofactor = cofactorP;
        else {
            // A given cofactor must equal the derived quotient, otherwise construction fails.
            if (!cofactorH.equals(cofactorP))
                throw new ParseException("Wrong cofactor given: " + cofactorH + " != " + cofactorP, 0);
        }
    }
    

    /** The content octets of the curve's object identifier, null for explicit domain parameters. */
    public byte[] getEncodedOid() {
        return encodedOid;
    }

    public BigInteger getPrime() {
        return prime;
    }

    
    public BigInteger getCurveA() {
        return curveA;
    }


    public BigInteger getCurveB() {
        return curveB;
    }


    /**
     * Reopens the one-time slot so setBasePoint can be called again.
     */
    public void clearBasePoint() {
        this.basePoint = null;
    }
    

    public EcdhAgreement getBasePoint() {
        return basePoint;
    }


    /**
     * A base point can be set only once; set it again only after clearBasePoint. The stored point
     * is the one returned by withCurve, not the argument itself.
     */
    public void setBasePoint(EcdhAgreement basePointG) throws ParseException {
        if (null != basePoint)
            throw new IllegalStateException("A base point was set already");
        this.basePoint = basePointG.withCurve(this);
    }


    public BigInteger getOrder() {
        return order;
    }


    public BigInteger getCofactor() {
        return cofactor;
    }


    /**
     * Generates a private key and the corresponding public key on this curve.
     * 
     * @param random The PRNG used for generating teh private key.
     * @return The private key instance.
     */
    public EcPrivateKey generatePrivateKey(Random random) throws ParseException {
        // d has prime.bitLength() - 1 random bits, so it is below 2^(bits-1); for a 160-bit prime
        // d < 2^159. Needs a base point.
        BigInteger d = new BigInteger(prime.bitLength() - 1, random);
        EcdhAgreement Q = basePoint.multiply(d);
        return new EcPrivateKey(d, Q);
    }
    

    public byte[] deriveSharedSecret(BigInteger privateKey, EcdhAgreement peerPublicKey) throws ParseException {
        return deriveSharedPoint(privateKey, peerPublicKey).encode();
    }
    
    
    public EcdhAgreement deriveSharedPoint(BigInteger privateKey, EcdhAgreement peerPublicKey) throws ParseException {
        // The peer point is multiplied by h, then by d * h^-1 mod n, so the total scalar is d mod
        // n with the cofactor applied first. With h = 1 the inverse is 1 and the scalar is just d
        // mod n. The cofactor must be invertible modulo the order.
        BigInteger cofactorReciprocal = cofactor.modInverse(order);
        EcdhAgreement shared = peerPublicKey.multiply(cofactor)
                .multiply(privateKey.multiply(cofactorReciprocal).mod(order));
        // A null x coordinate marks the point at infinity, which is rejected rather than returned
        // as a shared secret.
        if (null == shared.getX())
            throw new ParseException("ECKA produced the point at infinity.", 0);
        return shared;
    }
    

    /**
     * Retrieves the object identifier of the curve if this is registered.
     *
     * @return The OID value or <code>null</code> if the curve has no OID.
     */
    public byte[] getOid() {
        // The base class has no identifier; registered curve subclasses override this.
        return null;
    }


    /**
     * Retrieves a hash code for the elliptic curve.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        // Uses only the prime. This agrees with equals, because equal curves always share the
        // prime.
        return prime.hashCode();
    }


    /**
     * Checks whether this elliptic curve definition matches another one.
     * 
     * @param o The other object to check for ellipic curve equality.
     * @return <code>false</code> if the other object is not an <code>EcCurveParams</code> instance or
     *      if it does not represent the same elliptic curve as this instance. Otherwise <code>true</code>.
     */
    @Override
    public boolean equals(Object o) {
        // Equality compares prime, a, b and the base point coordinates, but not order or cofactor.
        // Both instances must have a base point.
        if (!(o instanceof EcCurveParams))
            return false;
        EcCurveParams other = (EcCurveParams)o;
        return other.prime.equals(prime) && other.curveA.equals(curveA) && other.curveB.equals(curveB) &&
                other.basePoint.getX().equals(basePoint.getX()) &&
                other.basePoint.getY().equals(basePoint.getY());
    }


    /**
     * Retrieves an informative string describing the curve.
     * 
     * @return A string representation of the curve spec.
     */
    @Override
    public String toString() {
        return "primeP=" + prime.toString(16) + ", curveDefParamA=" + curveA.toString(16) +
                ", curveDefParamB= " + curveB.toString(16) + ", basePointG=" + basePoint +
                ", orderNOfBasePoint=" + order.toString(16) + ", cofactorH=" + cofactor.toString(16);
    }

    
    /**
     * Compares the elliptic curve to another one.
     * 
     * @param other The other curve definition.
     * @return A negative value of <code>other</code> is greater.<br>
     *     0 if both are equal.<br>
     *     1 if <code>this</code> is greater.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(EcCurveParams other) {
        // Ordering compares prime, a, b, order, then cofactor, and never looks at the base point.
        int cmp = prime.compareTo(other.prime);
        if (cmp != 0)
            return cmp;
        cmp = curveA.compareTo(other.curveA);
        if (cmp != 0)
            return cmp;
        cmp = curveB.compareTo(other.curveB);
        if (cmp != 0)
            return cmp;
        cmp = order.compareTo(other.order);
        if (cmp != 0)
            return cmp;
        cmp = cofactor.compareTo(other.cofactor);
        return cmp;
    }
    
}
