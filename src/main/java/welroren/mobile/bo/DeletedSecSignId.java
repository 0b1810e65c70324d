/*
 * Records that a user entry was deleted in an organisation, keeping a hash of the user name
 * together with the deletion date and reason. Rows are keyed by organisation id plus hash. The
 * same name deleted twice in one organisation therefore maps to the same key.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

public class DeletedSecSignId extends BusinessObject {

    private static final long serialVersionUID = 20220318001L;

    private Long orgId;
    /**
     * This field holds the hashed form of the user name; the class has no field for the plain
     * name.
     */
    private String userNameHash;
    /**
     * The getter and setter pass the same Date instance, so a caller that mutates it also changes
     * this record.
     */
    private Date dateDeleted;
    private String deleteReason;

    private static final String[] attributeNames =
            {
                    "orgId", "userNameHash", "dateDeleted", "deleteReason"
            };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getIdName() {
        // The composite key is formed from the organisation id and the user name hash, joined by a
        // comma with no spaces.
        return "orgId,userNameHash";
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getUserNameHash() {
        return userNameHash;
    }

    public void setUserNameHash(String userNameHash) {
        this.userNameHash = userNameHash;
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }
}
