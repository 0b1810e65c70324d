/*
 * Carries the archive copy of a workflow portfolio: the source portfolio id, owner, organisation,
 * modifier, file id, processing status and message, fetch count, template name, status, version,
 * name, transaction id, starter, API version and several dates. defAttributes returns the
 * attribute names and isSimpleIdentifiable reports true. validate rejects a row that is missing
 * its ids or file id, or that carries over-long text. The owner field can be reached through two
 * accessor pairs that share it, and dateExpires is a transient value that lives only on the
 * object.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * A class to save some workflPortfolio data in the archive database
 */
public class ArchPortfolio extends BusinessObject {

    private static final long serialVersionUID = 20220502001L;

    private Long workflPortfolioId;
    /**
     * Owner id, exposed under the attribute name UserIdId; validate also reports it under that
     * name.
     */
    private Long userId3;
    private Long orgId;
    private Long modifiedBy;
    private String fileId;
    private Boolean processed;
    /**
     * Optional; validate limits it to 2048 chars.
     */
    private String processedStatusMsg;
    private Long fetchCount;
    private String processedStatus;
    private String templateName;
    private String status;
    private Long version;
    private String portfolioName;
    private Date dateCreated;
    private Date dateChanged;
    private String transactionId;
    private Long workflowStarterId;
    private String apiVersion;
    private Date creationDate;
    private Date startedDate;
    /** When the archive retention lets the portfolio expire; computed, not stored. */
    private transient Date dateExpires;

    /**
     * Lists 19 attribute names. UserIdId resolves through getUserIdId/setUserIdId, and dateExpires
     * is not among them.
     */
    private static final String[] attributeNames = {
        "WorkflPortfolioId",
        "UserIdId",
        "ModifiedBy",
        "OrgId",
        "DateCreated",
        "DateChanged",
        "version",
        "FetchCount",
        "FileId",
        "workflowStarterId",
        "templateName",
        "status",
        "apiVersion",
        "creationDate",
        "startedDate",
        "ProcessedStatus",
        "ProcessedStatusMsg",
        "portfolioName",
        "transactionId"
    };

    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable() {
        // Returns true, unlike the enumeration-like types such as AlignmentType, which return
        // false.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate()
        throws MaxLengthException
    {
        // Checks stop at the first failure: first the three ids, then the presence and length of
        // fileId, then the optional status message. modifiedBy, status, version and the dates are
        // not checked.
        if(getWorkflPortfolioId() == null)
            throw new MaxLengthException(this, "WorkflPortfolioId", BoErrorType.REQUIRED);

        if(getUserId3() == null)
            throw new MaxLengthException(this, "UserIdId", BoErrorType.REQUIRED);

        if(getOrgId() == null)
            throw new MaxLengthException(this, "OrgId", BoErrorType.REQUIRED);

        String fileId = getFileId();
        if(fileId == null)
            throw new MaxLengthException(this, "FileId", BoErrorType.REQUIRED);

        // fileId may be at most 255 chars; an empty string passes both checks.
        if(fileId.length() > 255)
            throw new MaxLengthException(this, "FileId", BoErrorType.TOO_LONG);

        String processedStatusMsg = getProcessedStatusMsg();
        // A null message is allowed; only a non-null one longer than 2048 chars, such as one of
        // 2049, fails with TOO_LONG.
        if (processedStatusMsg != null) {
            if(processedStatusMsg.length() > 2048)
                throw new MaxLengthException(this, "ProcessedStatusMsg", BoErrorType.TOO_LONG);
        }
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }

    /**
     * Stores the id as given; a null here makes validate fail with REQUIRED on WorkflPortfolioId.
     */
    public void setWorkflPortfolioId(Long wfP_id) {
        this.workflPortfolioId = wfP_id;
    }

    public Long getUserId3() {
        return userId3;
    }

    /**
     * Writes the same field as setUserIdId, so whichever of the two is called last wins.
     */
    public void setUserId3(Long userId) {
        this.userId3 = userId;
    }

    /** The column UserIdId, which the DAO reads and writes under this name. */
    public Long getUserIdId() {
        return userId3;
    }

    public void setUserIdId(Long userIdId) {
        this.userId3 = userIdId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setProcessed(Boolean arg) {
        this.processed = arg;
    }

    public String getProcessedStatusMsg() {
        return processedStatusMsg;
    }

    public void setProcessedStatusMsg(String procStatusMsg) {
        this.processedStatusMsg = procStatusMsg;
    }

    public void setFetchCount(Long arg) {
        this.fetchCount = arg;
    }

    public Long getFetchCount() {
        return fetchCount;
    }

    public void setStatus(String arg) {
        this.status = arg;
    }

    public String getStatus() {
        return status;
    }


    public void setVersion(Long arg) {
        this.version = arg;
    }

    public Long getVersion() {
        return version;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String arg) {
        this.portfolioName = arg;
    }

    public void setDateCreated(Date arg) {
        this.dateCreated = arg;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateChanged(Date arg) {
        this.dateChanged = arg;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setTemplateName(String arg) {
        this.templateName = arg;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setProcessedStatus(String procStatus) {
        this.processedStatus = procStatus;
    }

    public String getProcessedStatus() {
        return processedStatus;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** The user who started the archived workflow portfolio. */
    public Long getWorkflowStarterId() {
        return workflowStarterId;
    }

    public void setWorkflowStarterId(Long workflowStarterId) {
        this.workflowStarterId = workflowStarterId;
    }

    /** The archive API version (ApiVersion name) the row was written by. */
    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /** Creation date of the archived workflow portfolio. */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(Date startedDate) {
        this.startedDate = startedDate;
    }

    /**
     * Holds whatever setDateExpires stored; a new or deserialized object returns null because the
     * field is transient.
     */
    public Date getDateExpires() {
        return dateExpires;
    }

    public void setDateExpires(Date dateExpires) {
        this.dateExpires = dateExpires;
    }
}
