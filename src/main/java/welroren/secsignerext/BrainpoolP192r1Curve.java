/*
 * Supplies a named curve over a larger prime. The constructor passes fixed domain values to
 * EcCurveParams and then sets the base point, and getOid returns the registry entry that fromOid
 * matched to choose this class.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Elliptic curve brainpoolP192r1.
 */
public final class BrainpoolP192r1Curve extends EcCurveParams {
    
    /**
     * Instances the curve.
     */
    public BrainpoolP192r1Curve() throws ParseException {
        // The argument order matches the superclass parameters primeP, A, B, order and cofactor.
        // Passing ONE is accepted only if (prime + 1) / order, rounded, equals 1.
        super(new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16),
              new BigInteger("6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF", 16),
              new BigInteger("469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9",16),
              new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1",16),
              BigInteger.ONE);
        // The base point is added after construction because EcdhAgreement needs this curve, and
        // setBasePoint stores it bound via withCurve(this).
        super.setBasePoint(
                new EcdhAgreement(this,
                        new BigInteger("C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6", 16),
                        new BigInteger("14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F", 16)));
    }
    
    
    @Override
    public byte[] getOid() {
        return OidRegistry.brainpoolP192r1;
    }
    
    
    @Override
    public String toString() {
        return "brainpoolP192r1";
    }

}
