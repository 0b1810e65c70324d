/*
 * Defines the brainpoolP384t1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP384t1.
 */
public final class BrainpoolP384t1Curve extends RegisteredEcCurve {

	public BrainpoolP384t1Curve() throws ParseException {
		super(OidRegistry.brainpoolP384t1, "brainpoolP384t1");
	}
}
