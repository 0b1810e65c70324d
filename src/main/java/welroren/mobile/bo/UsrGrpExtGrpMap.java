package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignerext.Entity;
import welroren.user.bo.UserGroup;

/**
 * Entity for mapping between ExtUserGroup and UserGroup
 * id0: UserGroup id
 * id1: ExtUserGroup id
 */
public class UsrGrpExtGrpMap extends AccessAssociation {
    private static final long serialVersionUID = 20250331001L;
    
    private Long userGroupId;
    private Long extUserGroupId;
    private UserGroup userGroup;
    private ExtUserGroup extUserGroup;
    
    private final static String[] attributeNames = {
        "userGroupId", 
        "extUserGroupId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    /**
     * This returns the same shared array as defAttributes, so both lists always agree.
     */
    @Override
    public String[] getDefAttributes()
    { 
      return this.defAttributes(); 
    }
    
    @Override
    public String getIdName() {
      // The composite key order is userGroupId, then extUserGroupId, matching id0 and id1 in the
      // class comment and the attribute order.
      return "userGroupId,extUserGroupId";
    }
    
    /**
     * Returns the UserGroup object rather than its id. This class has no setter for it, so the
     * result is null unless it was assigned elsewhere.
     */
    @Override
    public Entity getSource() {
        return getUserGroup();
    }

    /**
     * Returns the ExtUserGroup object. This class has no setter for it, so the result may be null.
     */
    @Override
    public Entity getTarget() {
        return getExtUserGroup();
    }
    
    public Long getUserGroupId() {
        return userGroupId;
    }
    
    /**
     * Setter function for user group id.
     *
     * @param groupId user group id
     */
    public void setUserGroupId(Long groupId)
    {
      // This sets only the id; the userGroup reference is not updated and can disagree with it.
      this.userGroupId = groupId;
    }

    /**
     * Get user group reference.
     *
     * @return user group
     */
    public UserGroup getUserGroup()
    {
      return this.userGroup;
    }

    public Long getExtUserGroupId()
    {
      return this.extUserGroupId;
    }

    /**
     * Setter function for external user group id.
     *
     * @param groupId external user group id
     */
    public void setExtUserGroupId(Long groupId)
    {
      // This sets only the id; the extUserGroup reference is not updated.
      this.extUserGroupId = groupId;
    }

    /**
     * Get external user group reference.
     *
     * @return external user group
     */
    public ExtUserGroup getExtUserGroup()
    {
      return this.extUserGroup;
    }
    
}
