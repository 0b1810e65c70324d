/*
 * Binds the curve name "secp384r1" to its registry OID through the superclass constructor.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp384r1 (NIST P-384).
 */
public final class FourthNamedCurve extends RegisteredEcCurve {

	public FourthNamedCurve() throws ParseException {
		// Any ParseException from the superclass constructor passes straight to the caller.
		super(OidRegistry.fourthNamedCurve, "secp384r1");
	}
}
