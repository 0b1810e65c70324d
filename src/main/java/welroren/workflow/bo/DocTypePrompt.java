/*
 * Holds a prompt rule text with its category for one document class type of an organisation, plus
 * an active flag and a creation date. All six fields are reported as attributes, and
 * isSimpleIdentifiable returns true.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class DocTypePrompt extends BusinessObject {

    private static final long serialVersionUID = 20251106001L;

    private Long docClassTypeId;
    private String category;
    private String rule;
    /**
     * The organisation is held as orgId here, while DocClassType and DocClassTemplate name it
     * organisationId.
     */
    private Long orgId;
    private Boolean active;
    /**
     * The creation date is held as a String, with no parsing or format check in this class.
     */
    private String dateCreated;

    private static final String[] attributeNames = { "docClassTypeId", "category", "rule", "orgId", "active", "dateCreated" };

    public DocTypePrompt() {
    }


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return true;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getDocClassTypeId() {
        return docClassTypeId;
    }

    public void setDocClassTypeId(Long docClassTypeId) {
        this.docClassTypeId = docClassTypeId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
