/*
 * Defines the brainpoolP256r1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP256r1.
 */
public final class BrainpoolP256r1Curve extends RegisteredEcCurve {

	public BrainpoolP256r1Curve() throws ParseException {
		super(OidRegistry.brainpoolP256r1, "brainpoolP256r1");
	}
}
