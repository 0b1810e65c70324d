/*
 * Holds the state of one portfolio as nullable fields with plain getters and setters, and reports
 * the persisted attribute names to BusinessObject through defAttributes. Beside those it keeps
 * values that have no attribute name, such as the loaded current step, the workflow context, a
 * property map and display texts. Status checks compare the Integer status with the three
 * running-state constants, and a few derived accessors read other fields instead of their own. No
 * setter updates any other field, so related values like currentStep and currentStepId agree only
 * if callers set both.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.Map;
import welroren.secsignerext.BusinessObject;

/**
 * A portfolio: one run of a workflow with its documents, steps and signers.
 */
public class WorkflPortfolio extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /** Status of a portfolio that was created and not started yet. */
  public static final int STATUS_CREATED = 1;
  /** Status of a portfolio whose steps are being processed. */
  public static final int STATUS_IN_PROGRESS = 6;
  /** Status of a running portfolio a user has locked while working on it. */
  public static final int STATUS_LOCKED = 7;

  /**
   * currentStep, properties, startedByName, statusName, stepId, username and workflowContext are
   * fields without an entry in this list, so defAttributes never reports them.
   */
  private static final String[] attributeNames = {
    "apiUpdate",
    "bulkSignProcessId",
    "createdBy",
    "creatorIsSigner",
    "currentStepId",
    "deleted",
    "directSignature",
    "documentToSign",
    "externSecret",
    "flag",
    "formsFlag",
    "lockedBy",
    "managedBy",
    "modifiedBy",
    "name",
    "note",
    "observedBy",
    "orgId",
    "ownerId",
    "portfolioType",
    "sealingEnabled",
    "serverId",
    "signingEnabled",
    "startedBy",
    "startedByAdminId",
    "status",
    "tan",
    "title",
    "transactionId",
    "typeId",
    "workflowCollectionId",
    "workflowContextId",
    "workflowTemplateId",
    "ordered",
    "archived",
    "changedByUserId",
    "createdDate",
    "eMailGroupId",
    "lastChange",
    "lockStateId",
    "locked",
    "modifiedDate",
    "portfolioKey",
    "position",
    "protocolDate",
    "startStepId",
    "userId",
    "clientId",
    "startDate",
    "revision",
    "singleStep",
    "presetId",
    "portfolioStatusMsg"
  };

  /**
   * Boolean fields such as this one hold null when unset; apart from ordered, their getters pass
   * the null through and offer no primitive form.
   */
  private Boolean apiUpdate;
  private Long bulkSignProcessId;
  private Long createdBy;
  private Boolean creatorIsSigner;
  /**
   * The loaded step object, set independently of currentStepId, so one can be changed without the
   * other.
   */
  private WorkflPfStep currentStep;
  private Long currentStepId;
  private Boolean deleted;
  private Boolean directSignature;
  private Long documentToSign;
  private String externSecret;
  private Boolean flag;
  private Boolean formsFlag;
  private Long lockedBy;
  private Long managedBy;
  private Long modifiedBy;
  private String note;
  private Long observedBy;
  private Long orgId;
  private Long ownerId;
  /**
   * Integer code stored as given; this class does not interpret its values.
   */
  private Integer portfolioType;
  /**
   * Held by reference: setProperties stores the map it is given and getProperties returns that
   * same map, possibly null.
   */
  private Map<String, Object> properties;
  private Boolean sealingEnabled;
  private Long serverId;
  private Boolean signingEnabled;
  private Long startedBy;
  private Long startedByAdminId;
  /**
   * A name kept beside the startedBy id; nothing in this class derives one from the other, and
   * only the id has an attribute name.
   */
  private String startedByName;
  /**
   * Integer so that an unset status stays null; isInProgress and isFinished both return false for
   * null.
   */
  private Integer status;
  /**
   * Text kept beside status; setStatus does not update it, and it has no attribute name.
   */
  private String statusName;
  /**
   * Separate from currentStepId and startStepId; of the three, only stepId has no entry in the
   * attribute names.
   */
  private Long stepId;
  private String tan;
  private String title;
  private String transactionId;
  private Long typeId;
  /**
   * Has no attribute name, and nothing in this class links it to userId.
   */
  private String username;
  private Long workflowCollectionId;
  /**
   * Loaded context object, set separately from workflowContextId, which is the value that has an
   * attribute name.
   */
  private WorkflowContext workflowContext;
  private Long workflowContextId;
  private Long workflowTemplateId;
  private Boolean ordered;
  private Boolean archived;
  private Long changedByUserId;
  private Long eMailGroupId;
  private Date lastChange;
  private Integer lockStateId;
  /**
   * Stored apart from status, lockedBy and lockStateId; setting it leaves status unchanged even
   * though STATUS_LOCKED also marks a locked portfolio.
   */
  private Boolean locked;
  private String portfolioKey;
  private Integer position;
  private Date protocolDate;
  private Long startStepId;
  private Long clientId;
  private Date startDate;
  /**
   * Integer here, unlike the String revision of an uploaded document.
   */
  private Integer revision;
  private Boolean singleStep;
  private Long presetId;
  private String portfolioStatusMsg;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy, so writing into the result would change the
    // names every instance reports.
    return attributeNames;
  }

  public Boolean getApiUpdate()
  {
    return apiUpdate;
  }

  public void setApiUpdate(Boolean apiUpdate)
  {
    this.apiUpdate = apiUpdate;
  }

  public Long getBulkSignProcessId()
  {
    return bulkSignProcessId;
  }

  public void setBulkSignProcessId(Long bulkSignProcessId)
  {
    this.bulkSignProcessId = bulkSignProcessId;
  }

  public Long getCreatedBy()
  {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy)
  {
    this.createdBy = createdBy;
  }

  public Boolean getCreatorIsSigner()
  {
    return creatorIsSigner;
  }

  public void setCreatorIsSigner(Boolean creatorIsSigner)
  {
    this.creatorIsSigner = creatorIsSigner;
  }

  public WorkflPfStep getCurrentStep()
  {
    return currentStep;
  }

  public void setCurrentStep(WorkflPfStep currentStep)
  {
    this.currentStep = currentStep;
  }

  public Long getCurrentStepId()
  {
    return currentStepId;
  }

  public void setCurrentStepId(Long currentStepId)
  {
    this.currentStepId = currentStepId;
  }

  public Boolean getDeleted()
  {
    return deleted;
  }

  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }

  public Boolean getDirectSignature()
  {
    return directSignature;
  }

  public void setDirectSignature(Boolean directSignature)
  {
    this.directSignature = directSignature;
  }

  public Long getDocumentToSign()
  {
    return documentToSign;
  }

  public void setDocumentToSign(Long documentToSign)
  {
    this.documentToSign = documentToSign;
  }

  public String getExternSecret()
  {
    return externSecret;
  }

  public void setExternSecret(String externSecret)
  {
    this.externSecret = externSecret;
  }

  public Boolean getFlag()
  {
    return flag;
  }

  public void setFlag(Boolean flag)
  {
    this.flag = flag;
  }

  public Boolean getFormsFlag()
  {
    return formsFlag;
  }

  public void setFormsFlag(Boolean formsFlag)
  {
    this.formsFlag = formsFlag;
  }

  public Long getLockedBy()
  {
    return lockedBy;
  }

  public void setLockedBy(Long lockedBy)
  {
    this.lockedBy = lockedBy;
  }

  public Long getManagedBy()
  {
    return managedBy;
  }

  public void setManagedBy(Long managedBy)
  {
    this.managedBy = managedBy;
  }

  public Long getModifiedBy()
  {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public Long getObservedBy()
  {
    return observedBy;
  }

  public void setObservedBy(Long observedBy)
  {
    this.observedBy = observedBy;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getOwnerId()
  {
    return ownerId;
  }

  public void setOwnerId(Long ownerId)
  {
    this.ownerId = ownerId;
  }

  public Integer getPortfolioType()
  {
    return portfolioType;
  }

  public void setPortfolioType(Integer portfolioType)
  {
    this.portfolioType = portfolioType;
  }

  public Map<String, Object> getProperties()
  {
    return properties;
  }

  public void setProperties(Map<String, Object> properties)
  {
    this.properties = properties;
  }

  public Boolean getSealingEnabled()
  {
    return sealingEnabled;
  }

  public void setSealingEnabled(Boolean sealingEnabled)
  {
    this.sealingEnabled = sealingEnabled;
  }

  public Long getServerId()
  {
    return serverId;
  }

  public void setServerId(Long serverId)
  {
    this.serverId = serverId;
  }

  public Boolean getSigningEnabled()
  {
    return signingEnabled;
  }

  public void setSigningEnabled(Boolean signingEnabled)
  {
    this.signingEnabled = signingEnabled;
  }

  public Long getStartedBy()
  {
    return startedBy;
  }

  public void setStartedBy(Long startedBy)
  {
    this.startedBy = startedBy;
  }

  public Long getStartedByAdminId()
  {
    return startedByAdminId;
  }

  public void setStartedByAdminId(Long startedByAdminId)
  {
    this.startedByAdminId = startedByAdminId;
  }

  public String getStartedByName()
  {
    return startedByName;
  }

  public void setStartedByName(String startedByName)
  {
    this.startedByName = startedByName;
  }

  public Integer getStatus()
  {
    return status;
  }

  /**
   * Accepts any Integer with no check against the three constants; every value other than 1, 6 and
   * 7 is what isFinished treats as finished.
   */
  public void setStatus(Integer status)
  {
    this.status = status;
  }

  public String getStatusName()
  {
    return statusName;
  }

  public void setStatusName(String statusName)
  {
    this.statusName = statusName;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }

  public String getTan()
  {
    return tan;
  }

  public void setTan(String tan)
  {
    this.tan = tan;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }

  public Long getTypeId()
  {
    return typeId;
  }

  public void setTypeId(Long typeId)
  {
    this.typeId = typeId;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public Long getWorkflowCollectionId()
  {
    return workflowCollectionId;
  }

  public void setWorkflowCollectionId(Long workflowCollectionId)
  {
    this.workflowCollectionId = workflowCollectionId;
  }

  /**
   * The key of the workflow configuration that applies to the portfolio: its org's, as
   * WorkflowConfService.getConfig takes the org id.
   */
  public Long getWorkflowConfigId()
  {
    // There is no field or setter of its own, so the result follows every setOrgId call and is
    // null while orgId is null.
    return orgId;
  }

  public WorkflowContext getWorkflowContext()
  {
    return workflowContext;
  }

  public void setWorkflowContext(WorkflowContext workflowContext)
  {
    this.workflowContext = workflowContext;
  }

  public Long getWorkflowContextId()
  {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId)
  {
    this.workflowContextId = workflowContextId;
  }

  public Long getWorkflowTemplateId()
  {
    return workflowTemplateId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId)
  {
    this.workflowTemplateId = workflowTemplateId;
  }

  public Boolean getOrdered()
  {
    return ordered;
  }

  /**
   * Maps a null ordered flag to false, whereas getOrdered returns the null itself.
   */
  public boolean isOrdered()
  {
    return Boolean.TRUE.equals(ordered);
  }

  public void setOrdered(Boolean ordered)
  {
    this.ordered = ordered;
  }

  public Boolean getArchived()
  {
    return archived;
  }

  public void setArchived(Boolean archived)
  {
    this.archived = archived;
  }

  public Long getChangedByUserId()
  {
    return changedByUserId;
  }

  public void setChangedByUserId(Long changedByUserId)
  {
    this.changedByUserId = changedByUserId;
  }

  public Long getEMailGroupId()
  {
    return eMailGroupId;
  }

  public void setEMailGroupId(Long eMailGroupId)
  {
    this.eMailGroupId = eMailGroupId;
  }

  /**
   * The Date fields are stored and returned by reference, so changing a Date obtained from a
   * getter changes this portfolio's value too.
   */
  public Date getLastChange()
  {
    return lastChange;
  }

  public void setLastChange(Date lastChange)
  {
    this.lastChange = lastChange;
  }

  public Integer getLockStateId()
  {
    return lockStateId;
  }

  public void setLockStateId(Integer lockStateId)
  {
    this.lockStateId = lockStateId;
  }

  public Boolean getLocked()
  {
    return locked;
  }

  public void setLocked(Boolean locked)
  {
    this.locked = locked;
  }

  public String getPortfolioKey()
  {
    return portfolioKey;
  }

  public void setPortfolioKey(String portfolioKey)
  {
    this.portfolioKey = portfolioKey;
  }

  public Integer getPosition()
  {
    return position;
  }

  public void setPosition(Integer position)
  {
    this.position = position;
  }

  public Date getProtocolDate()
  {
    return protocolDate;
  }

  public void setProtocolDate(Date protocolDate)
  {
    this.protocolDate = protocolDate;
  }

  public Long getStartStepId()
  {
    return startStepId;
  }

  public void setStartStepId(Long startStepId)
  {
    this.startStepId = startStepId;
  }

  /**
   * userId is inherited rather than declared in this class; this setter is its only accessor here,
   * with no matching getter.
   */
  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Long getClientId()
  {
    return clientId;
  }

  public void setClientId(Long clientId)
  {
    this.clientId = clientId;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Integer getRevision()
  {
    return revision;
  }

  public void setRevision(Integer revision)
  {
    this.revision = revision;
  }

  public Boolean getSingleStep()
  {
    return singleStep;
  }

  public void setSingleStep(Boolean singleStep)
  {
    this.singleStep = singleStep;
  }

  public Long getPresetId()
  {
    return presetId;
  }

  public void setPresetId(Long presetId)
  {
    this.presetId = presetId;
  }

  /** The message of the last status change (column PortfolioStatusMsg). */
  public String getPortfolioStatusMsg()
  {
    return portfolioStatusMsg;
  }

  public void setPortfolioStatusMsg(String portfolioStatusMsg)
  {
    this.portfolioStatusMsg = portfolioStatusMsg;
  }

  /**
   * Second name for setPortfolioStatusMsg; both write portfolioStatusMsg, and the value is read
   * back through getPortfolioStatusMsg.
   */
  public void setStatusMessage(String statusMessage)
  {
    setPortfolioStatusMsg(statusMessage);
  }

  public boolean isInProgress()
  {
    // The null check comes first because comparing a null Integer with an int unboxes it and would
    // throw NullPointerException. Only 6 counts, so a locked portfolio with status 7 returns false
    // here.
    return status != null && status == STATUS_IN_PROGRESS;
  }

  /**
   * A portfolio is finished once it has left the created, the in-progress and the locked state.
   */
  /** Whether the portfolio was made from a workflow preset. */
  public boolean isPreset()
  {
    // Any non-null presetId counts, whatever its value.
    return presetId != null;
  }

  public boolean isFinished()
  {
    // Null returns false; otherwise each of 1, 6 and 7 returns false and any other value returns
    // true, so status 6 gives false and status 2 gives true. The null test guards the unboxing in
    // the three comparisons.
    return status != null && status != STATUS_CREATED && status != STATUS_IN_PROGRESS && status != STATUS_LOCKED;
  }
}
