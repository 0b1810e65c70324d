/*
 * Pairs the OidRegistry.secondNamedCurve identifier with the name "secp224r1" by passing both to
 * the RegisteredEcCurve constructor.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp224r1 (NIST P-224).
 */
public final class SecondNamedCurve extends RegisteredEcCurve {

	/**
	 * Any ParseException comes from the RegisteredEcCurve constructor, since this class adds no
	 * checks of its own.
	 */
	public SecondNamedCurve() throws ParseException {
		super(OidRegistry.secondNamedCurve, "secp224r1");
	}
}
