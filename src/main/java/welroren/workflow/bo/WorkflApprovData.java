package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * This class specifies additional data of an approval within a workflow step.
 */
public class WorkflApprovData extends BusinessObject {
  private static final long serialVersionUID = 20240709001L;

  /**
   * Extra data for one approval: the approval, portfolio and step it belongs to, where to notify,
   * and the secondary signer and delegation type. The names follow the field order.
   */
  private static final String[] attributeNames = {
    "workflPfApprovalId",
    "portfolioId",
    "workflPfStepId",
    "emailAddress",
    "mobilePhoneNr",
    "signerFirstName",
    "signerLastName",
    "signerTitle",
    "delegationTypeId"
  };

  /** A link to the approval id */
  private Long workflPfApprovalId;

  /** A link to the portfolio id */
  private Long portfolioId;

  /** A link to the workflow step id (within the portfolio id) */
  private Long workflPfStepId;

  /** An email address for notification */
  private String emailAddress;

  /** A mobile phone number for notification */
  private String mobilePhoneNr;

  /** The secondary signer's first name */
  private String signerFirstName;

  /** The secondary signer's last name */
  private String signerLastName;

  /** The secondary signer's title */
  private String signerTitle;

  /** The delegation type */
  private Long delegationTypeId;

  /**
   * There is no validate override, so none of the contact or signer strings is length-checked in
   * this class.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  @Override
  public boolean isIdentifiable() {
    return false;
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  /**
   * The three link ids have setters only; nothing here reads them back.
   */
  public void setWorkflPfApprovalId(Long value) {
    workflPfApprovalId = value;
  }

  public void setPortfolioId(Long value) {
    portfolioId = value;
  }

  public void setWorkflPfStepId(Long value) {
    workflPfStepId = value;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String value) {
    emailAddress = value;
  }

  public String getMobilePhoneNr() {
    return mobilePhoneNr;
  }

  public void setMobilePhoneNr(String value) {
    mobilePhoneNr = value;
  }

  public String getSignerFirstName() {
    return signerFirstName;
  }

  public void setSignerFirstName(String value) {
    signerFirstName = value;
  }

  public String getSignerLastName() {
    return signerLastName;
  }

  public void setSignerLastName(String value) {
    signerLastName = value;
  }

  public String getSignerTitle() {
    return signerTitle;
  }

  public void setSignerTitle(String value) {
    signerTitle = value;
  }

  public Long getDelegationTypeId() {
    return delegationTypeId;
  }

  public void setDelegationTypeId(Long value) {
    delegationTypeId = value;
  }
}
