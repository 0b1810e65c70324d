/*
 * Defines the brainpoolP192t1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP192t1.
 */
public final class BrainpoolP192t1Curve extends RegisteredEcCurve {

	public BrainpoolP192t1Curve() throws ParseException {
		super(OidRegistry.brainpoolP192t1, "brainpoolP192t1");
	}
}
