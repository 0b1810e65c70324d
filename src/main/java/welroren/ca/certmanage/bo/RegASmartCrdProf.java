/*
 * Links a registration authority to a smartcard profile it uses. Like the other link rows in this
 * package, it overrides getIdName to name both ids and returns false from isSimpleIdentifiable.
 * validate rejects a link missing either id.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A smartcard profile a registration authority uses.
 */
public class RegASmartCrdProf extends Entity {
	private static final long serialVersionUID = 20261217119L;

	private static final String[] attributeNames = {
		"registAuthId",
		"smartcardProfileId",
	};

	private Long registAuthId;
	private Long smartcardProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Order is registAuthId, then smartcardProfileId, matching attributeNames.
	 */
	@Override
	public String getIdName() {
		return "registAuthId,smartcardProfileId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("registAuthId", getRegistAuthId());
		checkNotNull("smartcardProfileId", getSmartcardProfileId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}
}
