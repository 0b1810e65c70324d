/*
 * Holds one archive filter entry for a portfolio: an organisation id, a filter type id and a
 * filter value, plus the workflow start time and the creation date. The class only stores values
 * through getters and setters; defAttributes lists the attribute names in the order given, and
 * isSimpleIdentifiable reports true.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * class for filters/predefined metadata for archiving
 */
public class ArchFilter extends BusinessObject {
    private static final long serialVersionUID = 20251029002L;

    //@formatter:off
    private static final String[] attributeNames = {
        "archPortfolioId",
        "orgid",
        "archFilterTypeId",
        "filterValue",
        "workflowStarted",
        "dateCreated"
    };
    //@formatter:on

    private Long archPortfolioId;
    private Long orgId;
    private Long archFilterTypeId;
    /**
     * No length limit is enforced here, because the class does not override validate.
     */
    private String filterValue;
    public Date workflowStarted;
    private Date dateCreated;

    public Long getArchPortfolioId() {
        return archPortfolioId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getArchFilterTypeId() {
        return archFilterTypeId;
    }

    public Date getWorkflowStarted() {
        return workflowStarted;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public void setArchFilterTypeId(Long archFilterTypeId) {
        this.archFilterTypeId = archFilterTypeId;
    }

    public void setArchPortfolioId(Long archPortfolioId) {
        this.archPortfolioId = archPortfolioId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }



    public void setWorkflowStarted(Date workflowStarted) {
        this.workflowStarted = workflowStarted;
    }

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        // Returns the shared static array itself rather than a copy, so callers must not modify
        // it.
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable() {
        return true;
    }

}
