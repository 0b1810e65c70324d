/*
 * Defines secp192r1 by passing its OID registry entry and name to RegisteredEcCurve.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Elliptic curve secp192r1 (NIST P-192).
 */
public final class FirstNamedCurve extends RegisteredEcCurve {

	public FirstNamedCurve() throws ParseException {
		super(OidRegistry.firstNamedCurve, "secp192r1");
	}
}
