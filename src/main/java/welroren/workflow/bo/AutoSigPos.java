/*
 * Holds one rule for placing signature fields: the phrase to search for, where and on which pages
 * the field goes, whom it is for, and the workflow step, template and action type it belongs to.
 * Each field is a nullable value with a plain getter and setter, and defAttributes hands the
 * attribute names to the base class. Boolean fields can be true, false or null, and only autoSeal
 * and active have an is-method that folds null into false. isEnabled builds on isActive, so a
 * rule's enabled state follows its active flag alone.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A rule that places signature fields automatically where a search phrase occurs in a document.
 */
public class AutoSigPos extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * createdDate, modifiedDate and shortName have no field declared in this class. userId is only
   * written, through setUserId, to a field this class inherits.
   */
  private static final String[] attributeNames = {
    "autoSeal",
    "pageMode",
    "searchPhrase",
    "signerName",
    "teaserText",
    "templateId",
    "templateKeyword",
    "wflActionTypeId",
    "xAlignment",
    "yAlignment",
    "active",
    "autoCompletion",
    "createdDate",
    "findAll",
    "flag",
    "modifiedDate",
    "modifiedUserId",
    "orgId",
    "pageIndices",
    "priority",
    "shortName",
    "signerFirstName",
    "signerInput",
    "signerLastName",
    "userId",
    "workflowStepId"
  };

  private Boolean autoSeal;
  private String pageMode;
  private String searchPhrase;
  private String signerName;
  private String teaserText;
  private Long templateId;
  private Boolean templateKeyword;
  private Long wflActionTypeId;
  /**
   * Alignments are kept as strings, not numbers; nothing here enforces a range or format for them.
   */
  private String xAlignment;
  private String yAlignment;
  private Boolean active;
  private Boolean autoCompletion;
  /**
   * findAll, flag, autoCompletion and templateKeyword have no is-method, so their getters can
   * return null, and unboxing that in a condition throws NullPointerException.
   */
  private Boolean findAll;
  private Boolean flag;
  private Long modifiedUserId;
  private Long orgId;
  /**
   * Page mode and page indices are free strings; nothing in this class parses or checks them.
   */
  private String pageIndices;
  private Long priority;
  private String signerFirstName;
  private String signerInput;
  private String signerLastName;
  private Long workflowStepId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getAutoSeal()
  {
    return autoSeal;
  }

  /**
   * Only TRUE gives true; a null autoSeal, for example, gives false, the same as FALSE.
   */
  public boolean isAutoSeal()
  {
    return Boolean.TRUE.equals(autoSeal);
  }

  public void setAutoSeal(Boolean autoSeal)
  {
    this.autoSeal = autoSeal;
  }

  public String getPageMode()
  {
    return pageMode;
  }

  public void setPageMode(String pageMode)
  {
    this.pageMode = pageMode;
  }

  public String getSearchPhrase()
  {
    return searchPhrase;
  }

  public void setSearchPhrase(String searchPhrase)
  {
    this.searchPhrase = searchPhrase;
  }

  public String getSignerName()
  {
    return signerName;
  }

  public void setSignerName(String signerName)
  {
    this.signerName = signerName;
  }

  public String getTeaserText()
  {
    return teaserText;
  }

  public void setTeaserText(String teaserText)
  {
    this.teaserText = teaserText;
  }

  public Long getTemplateId()
  {
    return templateId;
  }

  public void setTemplateId(Long templateId)
  {
    this.templateId = templateId;
  }

  public Boolean getTemplateKeyword()
  {
    return templateKeyword;
  }

  public void setTemplateKeyword(Boolean templateKeyword)
  {
    this.templateKeyword = templateKeyword;
  }

  public Long getWflActionTypeId()
  {
    return wflActionTypeId;
  }

  public void setWflActionTypeId(Long wflActionTypeId)
  {
    this.wflActionTypeId = wflActionTypeId;
  }

  public String getXAlignment()
  {
    return xAlignment;
  }

  public void setXAlignment(String xAlignment)
  {
    this.xAlignment = xAlignment;
  }

  public String getYAlignment()
  {
    return yAlignment;
  }

  public void setYAlignment(String yAlignment)
  {
    this.yAlignment = yAlignment;
  }

  public Boolean getActive()
  {
    return active;
  }

  public boolean isActive()
  {
    return Boolean.TRUE.equals(active);
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Boolean getAutoCompletion()
  {
    return autoCompletion;
  }

  public void setAutoCompletion(Boolean autoCompletion)
  {
    this.autoCompletion = autoCompletion;
  }

  public Boolean getFindAll()
  {
    return findAll;
  }

  public void setFindAll(Boolean findAll)
  {
    this.findAll = findAll;
  }

  public Boolean getFlag()
  {
    return flag;
  }

  public void setFlag(Boolean flag)
  {
    this.flag = flag;
  }

  public Long getModifiedUserId()
  {
    return modifiedUserId;
  }

  public void setModifiedUserId(Long modifiedUserId)
  {
    this.modifiedUserId = modifiedUserId;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getPageIndices()
  {
    return pageIndices;
  }

  public void setPageIndices(String pageIndices)
  {
    this.pageIndices = pageIndices;
  }

  public Long getPriority()
  {
    return priority;
  }

  public void setPriority(Long priority)
  {
    this.priority = priority;
  }

  public String getSignerFirstName()
  {
    return signerFirstName;
  }

  public void setSignerFirstName(String signerFirstName)
  {
    this.signerFirstName = signerFirstName;
  }

  public String getSignerInput()
  {
    return signerInput;
  }

  public void setSignerInput(String signerInput)
  {
    this.signerInput = signerInput;
  }

  public String getSignerLastName()
  {
    return signerLastName;
  }

  public void setSignerLastName(String signerLastName)
  {
    this.signerLastName = signerLastName;
  }

  /**
   * This class has no matching getter; the value goes to the inherited userId field.
   */
  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }

  /** A position is enabled while it is active. */
  @Override
  public boolean isEnabled()
  {
    // A rule whose active was never set counts as disabled, because isActive maps null to false;
    // only an explicit TRUE enables it.
    return isActive();
  }
}
