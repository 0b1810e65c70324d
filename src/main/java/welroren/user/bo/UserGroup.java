package welroren.user.bo;

import java.util.HashMap;
import java.util.Map;
import welroren.bo.Org;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * A local user group of an organisation; members get the data items and data processes granted to it.
 */
public class UserGroup extends Entity implements Group {
	private static final long serialVersionUID = 20261217016L;

	private static final String[] attributeNames = {
		"name",
		"description",
		"orgId",
		"type",
		"referenceId",
	};

	private Long orgId;
	private Long type;
	private Long referenceId;
	private Org org;
	private Map<DataItem,Boolean> dataItems;
	private Map<DataProcess,ProcessAccess> dataProcesses;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Sets the organisation and its id.
	 *
	 * @param org the organisation
	 */
	public void setOrg(Org org) {
		this.org = org;
		this.orgId = org == null ? null : org.getId();
	}

	/**
	 * Gets the data items members may use, keyed by data item, with whether writing is allowed.
	 *
	 * @return the allowed data items, never <code>null</code>
	 */
	public Map<DataItem, Boolean> getDataItemsAllowed() {
		return dataItems == null ? new HashMap<>() : dataItems;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("Name", getName(), 255);
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public Org getOrg() {
		return org;
	}

	public Map<DataItem,Boolean> getDataItems() {
		return dataItems;
	}

	public void setDataItems(Map<DataItem,Boolean> dataItems) {
		this.dataItems = dataItems;
	}

	public Map<DataProcess,ProcessAccess> getDataProcesses() {
		return dataProcesses;
	}

	public void setDataProcesses(Map<DataProcess,ProcessAccess> dataProcesses) {
		this.dataProcesses = dataProcesses;
	}
}
