/*
 * Read model of a process granted to a user group within an organisation. It is keyed by the pair
 * of process id and user group id, as getIdName returns it. The name field holds the user group's
 * name and is returned by both getName and getUserGroupName.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class OrgProcessAccess   extends BusinessObject {

    private static final long serialVersionUID = 20220715001L;

    /**
     * These attribute names spell ID in capitals, unlike the fields dataProcessId and userGroupId.
     */
    private static final String[] attributeNames = 
        
        { "dataProcessID", "userGroupID", "includeChildren", "orgId", "name" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	protected Long dataProcessId;
	protected Long userGroupId;
	protected Boolean includeChildren;
    protected Long orgId;
    protected String name;

    @Override
    public String getIdName() {
        return "DataProcessId,UserGroupId";
    }

    public Long getDataProcessId() {
        return dataProcessId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    /**
     * The name of the user group granted the process, kept in this row's own name field.
     */
    public String getUserGroupName() {
        return name;
    }

    public Boolean getIncludeChildren() {
        return includeChildren;
    }

    /**
     * The parameter is named organisationId but fills orgId.
     */
    public void setOrgId ( Long organisationId ) {
        this.orgId = organisationId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
