/*
 * Defines the brainpoolP384r1 curve by passing its OidRegistry identifier and name to
 * RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve brainpoolP384r1.
 */
public final class BrainpoolP384r1Curve extends RegisteredEcCurve {

	public BrainpoolP384r1Curve() throws ParseException {
		super(OidRegistry.brainpoolP384r1, "brainpoolP384r1");
	}
}
