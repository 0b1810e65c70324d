/*
 * Signing configuration of an organisation that pairs a signature certificate user id with a
 * remote signature provider id. Through HasIdPair these are returned as the primary and the
 * secondary id.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.HasIdPair;

public class SignConfig extends BusinessObject implements HasIdPair {

	private static final long serialVersionUID = 20230505001L;

	/**
	 * orgId can be set but is not read back by any method here.
	 */
	private Long orgId;
	private Long sigCertUserIdId;
	private Long remoteSigProvId;

	/**
	 * shortName, description, dateChanged and modifiedBy have no field declared in this class.
	 */
	private static final String[] attributeNames = {
		"orgId", "shortName", "description",
		"sigCertUserIdId", "remoteSigProvId",
		"dateChanged", "modifiedBy"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}	
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public Long getPrimaryId() {
		return sigCertUserIdId;
	}

	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}

	@Override
	public Long getSecondaryId() {
		return remoteSigProvId;
	}

	public void setRemoteSigProvId(Long remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}
}
