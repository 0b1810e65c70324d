/*
 * Pairs the OidRegistry entry for secp256k1 with that curve name in RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp256k1.
 */
public final class SeventhNamedCurve extends RegisteredEcCurve {

	public SeventhNamedCurve() throws ParseException {
		super(OidRegistry.seventhNamedCurve, "secp256k1");
	}
}
