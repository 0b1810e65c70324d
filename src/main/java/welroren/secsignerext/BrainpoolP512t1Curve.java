/*
 * Defines the brainpoolP512t1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP512t1.
 */
public final class BrainpoolP512t1Curve extends RegisteredEcCurve {

	public BrainpoolP512t1Curve() throws ParseException {
		super(OidRegistry.brainpoolP512t1, "brainpoolP512t1");
	}
}
