/*
 * Stores a cap, maxCount, for one contingent user type within one tenant organization, keyed by
 * the pair of those two ids. It overrides isConventional and isTenantSpecific to return false.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Entity tenantuserrestri
 */
public class TenantUserRestri extends Entity {
    private static final long serialVersionUID = 20250715001L;
    private Long tenantOrgId;
    private Long cntngntUserTypeId;
    private Integer maxCount;
    
    private final static String[] attributeNames = {
        "cntngntUserTypeId", 
        "tenantOrgId",
        "maxCount"
    };
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isConventional() {
        return false;
    }

    @Override
    public boolean isTenantSpecific() {
        return false;
    }
    
    @Override
    public String getIdName() {
      // This is a comma-separated composite id: both columns together identify one row, so the
      // same user type can carry a different maxCount for each tenant organization.
      return "cntngntUserTypeId,tenantOrgId";
    }

    public Long getCntngntUserTypeId() {
        return cntngntUserTypeId;
    }
    
    public void setCntngntUserTypeId(Long cntngntUserTypeId) {
        this.cntngntUserTypeId = cntngntUserTypeId;
    }

    public void setTenantOrgId(Long tenantOrgId) {
        this.tenantOrgId = tenantOrgId;
    }
    
    public Integer getMaxCount() {
        return maxCount;
    }


    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

}
