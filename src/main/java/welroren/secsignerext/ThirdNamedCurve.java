package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp256r1 (NIST P-256).
 */
public final class ThirdNamedCurve extends RegisteredEcCurve {

	public ThirdNamedCurve() throws ParseException {
		// Binds OidRegistry.thirdNamedCurve to the name secp256r1 through RegisteredEcCurve.
		super(OidRegistry.thirdNamedCurve, "secp256r1");
	}
}
