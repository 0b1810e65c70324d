/*
 * Defines the brainpoolP256t1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP256t1.
 */
public final class BrainpoolP256t1Curve extends RegisteredEcCurve {

	public BrainpoolP256t1Curve() throws ParseException {
		super(OidRegistry.brainpoolP256t1, "brainpoolP256t1");
	}
}
