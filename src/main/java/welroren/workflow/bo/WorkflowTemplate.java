/*
 * Carries the persisted options of one workflow template as boxed fields, each with a plain getter
 * and setter, plus the attribute-name list that defAttributes hands to the BusinessObject base.
 * Every Boolean and Long field stays null until it is set, so an unset option can be told apart
 * from false or zero. Only currentUserSigner also has an is-method that folds null into false. All
 * other flags must be null-checked by callers before unboxing.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A workflow template: the steps, signers and options a portfolio is started from.
 */
public class WorkflowTemplate extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * One array instance is returned by every defAttributes call on every instance, so callers must
   * not write into it. The names follow the accessors' property names: for example, eMailGroupId
   * goes with getEMailGroupId.
   */
  private static final String[] attributeNames = {
    "approveByAll",
    "description",
    "note",
    "orgId",
    "ownerId",
    "permalinkConfId",
    "refId",
    "shortName",
    "sigPosBySigner",
    "sigPosByWorkflUser",
    "signersAreOrdered",
    "active",
    "allowAudit",
    "allowDelegation",
    "allowDownload",
    "allowEditing",
    "allowReject",
    "allowRevoke",
    "allowSigning",
    "batchId",
    "createdDate",
    "creatorId",
    "deleted",
    "eMailGroupId",
    "emailInboxId",
    "internalTemplate",
    "modifiedDate",
    "oneTimeTemplate",
    "runningTemplate",
    "currentUserSigner",
    "signaturePortal",
    "workflowContextId",
    "wrkflContextIndex"
  };

  /**
   * All flags are Boolean rather than boolean, so a get call may return null. For example, if
   * (getAllowSigning()) throws NullPointerException when the flag was never set.
   */
  private Boolean approveByAll;
  private String note;
  private Long orgId;
  private Long ownerId;
  private Long permalinkConfId;
  private Boolean sigPosBySigner;
  private Boolean sigPosByWorkflUser;
  private Boolean signersAreOrdered;
  private Boolean active;
  private Boolean allowAudit;
  private Boolean allowDelegation;
  private Boolean allowDownload;
  private Boolean allowEditing;
  private Boolean allowReject;
  private Boolean allowRevoke;
  private Boolean allowSigning;
  private Long creatorId;
  private Boolean deleted;
  /**
   * A lower-case e followed by a capital M gives the accessor names getEMailGroupId and
   * setEMailGroupId. emailInboxId below uses the other spelling, so take care when adding columns
   * or mappings.
   */
  private Long eMailGroupId;
  private Long emailInboxId;
  private Boolean internalTemplate;
  private Boolean oneTimeTemplate;
  private Boolean runningTemplate;
  private Boolean currentUserSigner;
  private Boolean signaturePortal;
  private Long workflowContextId;
  /** The position of the template in the template lists of its context. */
  private Long wrkflContextIndex;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * Returns the stored Boolean unchanged, null included. The same holds for every Boolean getter
   * in this class except isCurrentUserSigner.
   */
  public Boolean getApproveByAll()
  {
    return approveByAll;
  }

  public void setApproveByAll(Boolean approveByAll)
  {
    this.approveByAll = approveByAll;
  }

  /**
   * Reads description, a field this class does not declare and so inherits. This class offers no
   * setter for it.
   */
  public String getDescription()
  {
    return description;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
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

  public Long getPermalinkConfId()
  {
    return permalinkConfId;
  }

  public void setPermalinkConfId(Long permalinkConfId)
  {
    this.permalinkConfId = permalinkConfId;
  }

  public Boolean getSigPosBySigner()
  {
    return sigPosBySigner;
  }

  public void setSigPosBySigner(Boolean sigPosBySigner)
  {
    this.sigPosBySigner = sigPosBySigner;
  }

  public Boolean getSigPosByWorkflUser()
  {
    return sigPosByWorkflUser;
  }

  public void setSigPosByWorkflUser(Boolean sigPosByWorkflUser)
  {
    this.sigPosByWorkflUser = sigPosByWorkflUser;
  }

  public Boolean getSignersAreOrdered()
  {
    return signersAreOrdered;
  }

  public void setSignersAreOrdered(Boolean signersAreOrdered)
  {
    this.signersAreOrdered = signersAreOrdered;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Boolean getAllowAudit()
  {
    return allowAudit;
  }

  public void setAllowAudit(Boolean allowAudit)
  {
    this.allowAudit = allowAudit;
  }

  public Boolean getAllowDelegation()
  {
    return allowDelegation;
  }

  public void setAllowDelegation(Boolean allowDelegation)
  {
    this.allowDelegation = allowDelegation;
  }

  public Boolean getAllowDownload()
  {
    return allowDownload;
  }

  public void setAllowDownload(Boolean allowDownload)
  {
    this.allowDownload = allowDownload;
  }

  public Boolean getAllowEditing()
  {
    return allowEditing;
  }

  public void setAllowEditing(Boolean allowEditing)
  {
    this.allowEditing = allowEditing;
  }

  public Boolean getAllowReject()
  {
    return allowReject;
  }

  public void setAllowReject(Boolean allowReject)
  {
    this.allowReject = allowReject;
  }

  public Boolean getAllowRevoke()
  {
    return allowRevoke;
  }

  public void setAllowRevoke(Boolean allowRevoke)
  {
    this.allowRevoke = allowRevoke;
  }

  public Boolean getAllowSigning()
  {
    return allowSigning;
  }

  public void setAllowSigning(Boolean allowSigning)
  {
    this.allowSigning = allowSigning;
  }

  public Long getCreatorId()
  {
    return creatorId;
  }

  public void setCreatorId(Long creatorId)
  {
    this.creatorId = creatorId;
  }

  /**
   * Only stored here: nothing in this class filters or hides a template whose deleted flag is
   * true, so callers decide what that value means.
   */
  public Boolean getDeleted()
  {
    return deleted;
  }

  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }

  public Long getEMailGroupId()
  {
    return eMailGroupId;
  }

  public void setEMailGroupId(Long eMailGroupId)
  {
    this.eMailGroupId = eMailGroupId;
  }

  public Long getEmailInboxId()
  {
    return emailInboxId;
  }

  public void setEmailInboxId(Long emailInboxId)
  {
    this.emailInboxId = emailInboxId;
  }

  public Boolean getInternalTemplate()
  {
    return internalTemplate;
  }

  public void setInternalTemplate(Boolean internalTemplate)
  {
    this.internalTemplate = internalTemplate;
  }

  public Boolean getOneTimeTemplate()
  {
    return oneTimeTemplate;
  }

  public void setOneTimeTemplate(Boolean oneTimeTemplate)
  {
    this.oneTimeTemplate = oneTimeTemplate;
  }

  public Boolean getRunningTemplate()
  {
    return runningTemplate;
  }

  public void setRunningTemplate(Boolean runningTemplate)
  {
    this.runningTemplate = runningTemplate;
  }

  public Boolean getCurrentUserSigner()
  {
    return currentUserSigner;
  }

  /**
   * Boolean.TRUE.equals maps both null and false to false, so an unset flag counts as false here.
   */
  public boolean isCurrentUserSigner()
  {
    return Boolean.TRUE.equals(currentUserSigner);
  }

  /**
   * Passing null resets the flag, after which getCurrentUserSigner returns null and
   * isCurrentUserSigner returns false.
   */
  public void setCurrentUserSigner(Boolean currentUserSigner)
  {
    this.currentUserSigner = currentUserSigner;
  }

  /** Set for templates whose automatic signature positions are not offered to other workflows. */
  public Boolean getSignaturePortal()
  {
    return signaturePortal;
  }

  public void setSignaturePortal(Boolean signaturePortal)
  {
    this.signaturePortal = signaturePortal;
  }

  public Long getWorkflowContextId()
  {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId)
  {
    this.workflowContextId = workflowContextId;
  }

  /**
   * A Long that reads back null until a position is stored. Callers ordering templates by it must
   * decide where nulls go.
   */
  public Long getWrkflContextIndex()
  {
    return wrkflContextIndex;
  }

  public void setWrkflContextIndex(Long wrkflContextIndex)
  {
    this.wrkflContextIndex = wrkflContextIndex;
  }
}
