/*
 * Assigns a user group to a soft sign unit with a main flag, and validate requires all three
 * values. The field names in its errors use the attribute spellings, with ID in capitals.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class SoftSignUserGrp  extends BusinessObject {

    private static final long serialVersionUID = 20241024001L;

    private static final String[] attributeNames =
            { "softSignUnitID", "userGroupID", "main" };


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
        // The checks run in the order unit, group, main, and each throws REQUIRED on null, so the
        // first null found is the one reported. main may be false; only null fails.
        if ( getSoftSignUnitId() == null ) {
            throw new MaxLengthException(this,"softSignUnitID",BoErrorType.REQUIRED);
        }
        if ( getUserGroupId() == null ) {
            throw new MaxLengthException(this,"userGroupID",BoErrorType.REQUIRED);
        }
        if ( getMain() == null) {
            throw new MaxLengthException(this,"main",BoErrorType.REQUIRED);
        }
    }


    /**
     * Declared after validate, which reads them through the getters.
     */
    private Long softSignUnitId;
    private Long userGroupId;
    private Boolean main;


    public Long getSoftSignUnitId() {
        return softSignUnitId;
    }

    public void setSoftSignUnitId(Long softSignUnitId) {
        this.softSignUnitId = softSignUnitId;
    }
    public Long getUserGroupId() {
        return userGroupId;
    }
    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }
    public Boolean getMain() {
        return main;
    }
    public void setMain(Boolean main) {
        this.main = main;
    }
}
