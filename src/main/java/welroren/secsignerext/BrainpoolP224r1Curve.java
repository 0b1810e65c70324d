/*
 * Defines the brainpoolP224r1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP224r1.
 */
public final class BrainpoolP224r1Curve extends RegisteredEcCurve {

	public BrainpoolP224r1Curve() throws ParseException {
		super(OidRegistry.brainpoolP224r1, "brainpoolP224r1");
	}
}
