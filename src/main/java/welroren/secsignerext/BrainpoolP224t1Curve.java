/*
 * Defines the brainpoolP224t1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP224t1.
 */
public final class BrainpoolP224t1Curve extends RegisteredEcCurve {

	public BrainpoolP224t1Curve() throws ParseException {
		super(OidRegistry.brainpoolP224t1, "brainpoolP224t1");
	}
}
