/*
 * Fixes a second named prime curve by passing constant domain values to EcCurveParams, attaching
 * its base point afterwards, and reporting its registry OID and name.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Elliptic curve brainpoolP160t1.
 */
public final class BrainpoolP160t1Curve extends EcCurveParams {
    
    public BrainpoolP160t1Curve() throws ParseException {
        // The arguments are prime, A, B, order and cofactor; the inherited check recomputes the
        // cofactor from prime and order and rejects any value other than 1.
        super(new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16),
              new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620C", 16),
              new BigInteger("7A556B6DAE535B7B51ED2C4D7DAA7A0B5C55F380",16),
              new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09",16),
              BigInteger.ONE);
        // The point can only be built once this exists, so it is set after the super call and
        // never twice.
        super.setBasePoint(
                new EcdhAgreement(this,
                        new BigInteger("B199B13B9B34EFC1397E64BAEB05ACC265FF2378", 16),
                        new BigInteger("ADD6718B7C7C1961F0991B842443772152C9E0AD", 16)));
    }
    
    
    @Override
    public byte[] getOid() {
        return OidRegistry.brainpoolP160t1;
    }
    
    
    @Override
    public String toString() {
        return "brainpoolP160t1";
    }

}
