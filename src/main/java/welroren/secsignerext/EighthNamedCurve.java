/*
 * Binds the name prime239v1 to the OidRegistry.eighthNamedCurve identifier through
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve prime239v1 (X9.62).
 */
public final class EighthNamedCurve extends RegisteredEcCurve {

	public EighthNamedCurve() throws ParseException {
		super(OidRegistry.eighthNamedCurve, "prime239v1");
	}
}
