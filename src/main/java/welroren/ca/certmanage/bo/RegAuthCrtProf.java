/*
 * Links a registration authority to a certificate profile it issues. getIdName names the pair of
 * ids as its id, and isSimpleIdentifiable returns false. validate runs the superclass checks first
 * and then requires both ids, so a half-filled link fails validation.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A certificate profile a registration authority issues.
 */
public class RegAuthCrtProf extends Entity {
	private static final long serialVersionUID = 20261217111L;

	private static final String[] attributeNames = {
		"registAuthId",
		"certProfileId",
	};

	private Long registAuthId;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Comma-joined, no space, same order as attributeNames.
	 */
	@Override
	public String getIdName() {
		return "registAuthId,certProfileId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("registAuthId", getRegistAuthId());
		checkNotNull("certProfileId", getCertProfileId());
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

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}
