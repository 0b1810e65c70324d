/*
 * Grants a data process to a user group, as an access association whose source is the user group
 * and whose target is the process. It keeps both the related objects and their ids. setDataProcess
 * and setUserGroup store the object and copy its id, or null, into the id field. The key is the id
 * pair in idNames, and existing is left out of the attributes.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignerext.BusinessObject;
import welroren.user.bo.UserGroup;

public class ProcessAccess extends AccessAssociation {

	private static final long serialVersionUID = 20191030001L;

	protected Long dataProcessId;
	protected Long userGroupId;
	protected Boolean includeChildren;
	/** Not a column: whether the access is already stored. */
	protected Boolean existing;

	protected DataProcess dataProcess;
	protected UserGroup userGroup;

	/**
	 * Static and not final, so this value is shared by every instance.
	 */
	protected static String idNames = "DataProcessId,UserGroupId";

	private static final String[] attributeNames =
		{ "dataProcessID", "userGroupID", "includeChildren" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns the same array as defAttributes.
	 */
	@Override
	public String[] getDefAttributes() {
		return defAttributes();
	}

	@Override
	public String getIdName() {
		return idNames;
	}

	/**
	 * Sets only the id, and dataProcess keeps its old object. The id and the object stay in step
	 * only when they are set through setDataProcess.
	 */
	public void setDataProcessId(Long dataProcessId) {
		this.dataProcessId = dataProcessId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public Boolean getIncludeChildren() {
		return includeChildren;
	}

	public void setIncludeChildren(Boolean includeChildren) {
		this.includeChildren = includeChildren;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * @param existing false for an access built on the client that is not stored yet.
	 */
	public void setExisting(Boolean existing) {
		this.existing = existing;
	}

	public Boolean getExisting() {
		return existing;
	}


	@Override
	public BusinessObject getSource() {
		return getUserGroup();
	}
	
	@Override
	public BusinessObject getTarget() {
		return getDataProcess();
	}

	public DataProcess getDataProcess() {
		return dataProcess;
	}
	public void setDataProcess(DataProcess dataProcess) {
		this.dataProcess = dataProcess;
		setDataProcessId ( ( dataProcess != null ) ? dataProcess.getId() : null );
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}
	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
		setUserGroupId ( ( userGroup != null ) ? userGroup.getId() : null );
	}
}
