/*
 * Records, per organisation and named data process, whether the four-eyes rule is switched on,
 * plus who last changed that and when. validate requires orgId and a data process name of at most
 * 255 characters.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Whether changes of a data process need a second person's confirmation (four-eyes principle) in an
 * organisation.
 */
public class FourEyesPrncplConf extends Entity {
	private static final long serialVersionUID = 20261217052L;

	private static final String[] attributeNames = {
		"orgId",
		"dataProcessName",
		"active",
		"modifiedBy",
		"dateChanged",
	};

	private Long orgId;
	private String dataProcessName;
	/**
	 * A Boolean object that validate does not check, so it may be null as well as true or false.
	 */
	private Boolean active;
	private Long modifiedBy;
	private Date dateChanged;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		// The name goes through checkRequiredLength with limit 255, a different check from the
		// checkMaxLength calls used for text fields in the other classes here.
		checkRequiredLength("dataProcessName", getDataProcessName(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getDataProcessName() {
		return dataProcessName;
	}

	public void setDataProcessName(String dataProcessName) {
		this.dataProcessName = dataProcessName;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}
}
