package welroren.secsignerext;

import java.util.Date;

/**
 * A finding of a certificate validation about the validity period: the certificate is not valid
 * at the validation date, and the date until which it was valid, if known.
 */
public class ValidityInfo {

	private final Date validityDate;

	/**
	 * @param validityDate the end of the validity of the certificate, or null if unknown.
	 */
	public ValidityInfo(Date validityDate) {
		this.validityDate = null == validityDate ? null : new Date(validityDate.getTime());
	}

	/** The end of the validity of the certificate, or null if unknown. */
	public Date getValidityDate() {
		return null == validityDate ? null : new Date(validityDate.getTime());
	}
}
