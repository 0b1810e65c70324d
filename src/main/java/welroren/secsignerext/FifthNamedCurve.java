/*
 * Binds the name secp521r1 to OidRegistry.fifthNamedCurve by passing both to the RegisteredEcCurve
 * constructor.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp521r1 (NIST P-521).
 */
public final class FifthNamedCurve extends RegisteredEcCurve {

	public FifthNamedCurve() throws ParseException {
		super(OidRegistry.fifthNamedCurve, "secp521r1");
	}
}
