package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignerext.Entity;

/**
 * Entity for mapping between cntngntusertype and exusertgroups
 * id0: Contingent usertype (customer) id
 * id1: ExtUserTGroup id
 */
public class UsrTyGrpExtGrpMap extends AccessAssociation {
    private static final long serialVersionUID = 20251121001L;
    
    private Long cntgUTypeId;
    private Long extUserTGroupId;
    private CntngntUserType cntgUType;
    private ExtUserTGroup extUserTGroup;
    
    private final static String[] attributeNames = {
        "cntgUTypeId", 
        "extUserTGroupId"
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
      // The composite key order is cntgUTypeId, then extUserTGroupId, matching id0 and id1 in the
      // class comment and the attribute order.
      return "cntgUTypeId,extUserTGroupId";
    }
    
    /**
     * Returns the CntngntUserType object rather than its id. This class has no setter for it, so
     * the result is null unless it was assigned elsewhere.
     */
    @Override
    public Entity getSource() {
        return getCntgUType();
    }

    /**
     * Returns the ExtUserTGroup object. This class has no setter for it, so the result may be
     * null.
     */
    @Override
    public Entity getTarget() {
        return getExtUserTGroup();
    }
    
    public Long getCntgUTypeId() {
        return cntgUTypeId;
    }
    
    /**
     * Setter function for customer id.
     *
     * @param uType cntngntusertype id
     */
    public void setCntgUTypeId(Long uType)
    {
      // This sets only the id; the cntgUType reference is not updated and can disagree with it.
      this.cntgUTypeId = uType;
    }

    /**
     * Get cntngntusertype reference.
     *
     * @return customer type
     */
    public CntngntUserType getCntgUType()
    {
      return this.cntgUType;
    }

    public Long getExtUserTGroupId()
    {
      return this.extUserTGroupId;
    }

    /**
     * Setter function for external user group id.
     *
     * @param groupId external user group id
     */
    public void setExtUserTGroupId(Long groupId)
    {
      // This sets only the id; the extUserTGroup reference is not updated.
      this.extUserTGroupId = groupId;
    }

    /**
     * Get external user group reference.
     *
     * @return external user group
     */
    public ExtUserTGroup getExtUserTGroup()
    {
      return this.extUserTGroup;
    }
    
}
