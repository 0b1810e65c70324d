package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Date;

/**
 * A certificate as the signing code sees it: its encoding, its issuer, serial number and expiry.
 */
public abstract class Certificate2 {

	/** The DER encoding. */
	public abstract byte[] getEncoded();

	public abstract DistinguishedName getIssuer();

	public abstract BigInteger getSerialNumber();

	public abstract Date getNotAfter();

	@Override
	public boolean equals(Object o) {
		return o instanceof Certificate2 && java.util.Arrays.equals(getEncoded(), ((Certificate2) o).getEncoded());
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(getEncoded());
	}
}
