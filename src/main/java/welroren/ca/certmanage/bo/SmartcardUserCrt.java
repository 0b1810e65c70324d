/*
 * Records that a user certificate, identified by a hash held as a Long, is on a given smartcard.
 * validate requires both the smartcard id and the hash after the superclass checks. Unlike the
 * link classes of this package, it overrides neither getIdName nor isSimpleIdentifiable, so it
 * keeps the superclass's id handling.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user certificate (by its hash) stored on a smartcard.
 */
public class SmartcardUserCrt extends Entity {
	private static final long serialVersionUID = 20261217120L;

	private static final String[] attributeNames = {
		"smartcardId",
		"hashCertificate",
	};

	private Long smartcardId;
	private Long hashCertificate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("smartcardId", getSmartcardId());
		checkNotNull("hashCertificate", getHashCertificate());
	}

	public Long getSmartcardId() {
		return smartcardId;
	}

	public void setSmartcardId(Long smartcardId) {
		this.smartcardId = smartcardId;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}
}
