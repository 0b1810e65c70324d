/*
 * Defines the brainpoolP512r1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP512r1.
 */
public final class BrainpoolP512r1Curve extends RegisteredEcCurve {

	public BrainpoolP512r1Curve() throws ParseException {
		super(OidRegistry.brainpoolP512r1, "brainpoolP512r1");
	}
}
