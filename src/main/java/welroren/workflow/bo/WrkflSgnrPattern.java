/*
 * Holds the persisted attributes of one signer pattern. These are descriptive fields, references
 * to a workflow action, a workflow context and an organization, and several Boolean switches.
 * defAttributes returns the fixed list of attribute names. Each field has a plain getter and
 * setter, and placeholderExtern also has an is-method that treats null as false.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer pattern that signer selections of a workflow context are built from.
 */
public class WrkflSgnrPattern extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * The names match the accessors' property names, for example placeholderExtern for
   * getPlaceholderExtern. This one array is shared by every instance and returned as is, so it
   * must not be modified.
   */
  private static final String[] attributeNames = {
    "name",
    "note",
    "referenceId",
    "signerType",
    "typeCode",
    "workflowActionId",
    "workflowContextId",
    "placeholderExtern",
    "accessEqualsSigApp",
    "active",
    "contextIndex",
    "mustSetNote",
    "orgId",
    "signerSelectAccess",
    "signerSelectAction"
  };

  private String note;
  private Long referenceId;
  /**
   * signerType and typeCode are kept side by side, one as a String and one as an Integer. This
   * class neither derives one from the other nor checks that they agree.
   */
  private String signerType;
  private Integer typeCode;
  private Long workflowActionId;
  private Long workflowContextId;
  private Boolean placeholderExtern;
  private Boolean accessEqualsSigApp;
  private Boolean active;
  /**
   * Like workflowContextId and orgId, contextIndex is a Long that reads back as null until a value
   * is stored.
   */
  private Long contextIndex;
  private Boolean mustSetNote;
  private Long orgId;
  private Boolean signerSelectAccess;
  private Boolean signerSelectAction;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public Long getReferenceId()
  {
    return referenceId;
  }

  public void setReferenceId(Long referenceId)
  {
    this.referenceId = referenceId;
  }

  public String getSignerType()
  {
    return signerType;
  }

  public void setSignerType(String signerType)
  {
    this.signerType = signerType;
  }

  public Integer getTypeCode()
  {
    return typeCode;
  }

  public void setTypeCode(Integer typeCode)
  {
    this.typeCode = typeCode;
  }

  public Long getWorkflowActionId()
  {
    return workflowActionId;
  }

  public void setWorkflowActionId(Long workflowActionId)
  {
    this.workflowActionId = workflowActionId;
  }

  public Long getWorkflowContextId()
  {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId)
  {
    this.workflowContextId = workflowContextId;
  }

  public Boolean getPlaceholderExtern()
  {
    return placeholderExtern;
  }

  public boolean isPlaceholderExtern()
  {
    // Boolean.TRUE.equals turns null into false. So for the same object getPlaceholderExtern may
    // return null while isPlaceholderExtern returns false.
    return Boolean.TRUE.equals(placeholderExtern);
  }

  public void setPlaceholderExtern(Boolean placeholderExtern)
  {
    this.placeholderExtern = placeholderExtern;
  }

  public Boolean getAccessEqualsSigApp()
  {
    return accessEqualsSigApp;
  }

  public void setAccessEqualsSigApp(Boolean accessEqualsSigApp)
  {
    this.accessEqualsSigApp = accessEqualsSigApp;
  }

  public Boolean getActive()
  {
    // The remaining flags have no null-safe variant: getActive, getMustSetNote and both
    // signerSelect getters return null when unset.
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Long getContextIndex()
  {
    return contextIndex;
  }

  public void setContextIndex(Long contextIndex)
  {
    this.contextIndex = contextIndex;
  }

  public Boolean getMustSetNote()
  {
    return mustSetNote;
  }

  public void setMustSetNote(Boolean mustSetNote)
  {
    this.mustSetNote = mustSetNote;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Boolean getSignerSelectAccess()
  {
    return signerSelectAccess;
  }

  public void setSignerSelectAccess(Boolean signerSelectAccess)
  {
    this.signerSelectAccess = signerSelectAccess;
  }

  public Boolean getSignerSelectAction()
  {
    return signerSelectAction;
  }

  public void setSignerSelectAction(Boolean signerSelectAction)
  {
    this.signerSelectAction = signerSelectAction;
  }
}
