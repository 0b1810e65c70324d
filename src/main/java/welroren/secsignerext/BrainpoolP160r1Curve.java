/*
 * Defines one named prime-field curve. The constructor hands fixed hexadecimal domain values to
 * EcCurveParams and then attaches the base point. getOid and toString identify the curve, which
 * EcCurveParams.fromOid creates when the registry OID matches.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Elliptic curve brainpoolP160r1.
 */
public final class BrainpoolP160r1Curve extends EcCurveParams {   
    
    /**
     * Instances the curve.
     */
    public BrainpoolP160r1Curve() throws ParseException {
        // The arguments are prime, A, B, base-point order and cofactor 1. The superclass throws
        // ParseException if its rounded (prime + 1) / order is not 1.
        super(new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16),
              new BigInteger("340E7BE2A280EB74E2BE61BADA745D97E8F7C300", 16),
              new BigInteger("1E589A8595423412134FAA2DBDEC95C8D8675E58",16),
              new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09",16),
              BigInteger.ONE);
        // This call must follow super, since the point is built on this; a second setBasePoint
        // throws IllegalStateException.
        super.setBasePoint(
                new EcdhAgreement(this,
                        new BigInteger("BED5AF16EA3F6A4F62938C4631EB5AF7BDBCDBC3", 16),
                        new BigInteger("1667CB477A1A8EC338F94741669C976316DA6321", 16)));
    }
    
    
    @Override
    public byte[] getOid() {
        return OidRegistry.brainpoolP160r1;
    }
    
    
    @Override
    public String toString() {
        return "brainpoolP160r1";
    }

}
