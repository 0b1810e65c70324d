/*
 * Links a smartcard profile to a certificate profile that its cards carry. Both ids form its id:
 * getIdName returns them comma-joined in the order of attributeNames, and isSimpleIdentifiable
 * returns false. validate, after the superclass checks, rejects a link with either id unset.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A certificate profile put on smartcards of a smartcard profile.
 */
public class SmartCrdCertProf extends Entity {
	private static final long serialVersionUID = 20261217118L;

	private static final String[] attributeNames = {
		"smartcardProfileId",
		"certProfileId",
	};

	private Long smartcardProfileId;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * smartcardProfileId comes first here, as in attributeNames.
	 */
	@Override
	public String getIdName() {
		return "smartcardProfileId,certProfileId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("smartcardProfileId", getSmartcardProfileId());
		checkNotNull("certProfileId", getCertProfileId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}
