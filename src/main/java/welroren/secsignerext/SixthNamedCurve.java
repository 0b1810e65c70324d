/*
 * Binds the registry's sixthNamedCurve OID to the curve name secp192k1 through the superclass.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp192k1.
 */
public final class SixthNamedCurve extends RegisteredEcCurve {

	public SixthNamedCurve() throws ParseException {
		super(OidRegistry.sixthNamedCurve, "secp192k1");
	}
}
