/*
 * Holds the closing-mail settings of one workflow template: the recipient address, subject, sender
 * and body text. Boolean flags choose whether to send on rejection or on error, and which items to
 * attach: the document, the signed document, the report and the protocols. The class only stores
 * these values. It has no validate override of its own, so no required or length checks run here,
 * and both identity flags are off.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class WorkflClosure extends BusinessObject {
  private static final long serialVersionUID = 20250724001L;
  /**
   * The template ID ties these settings to one workflow template and is the only numeric field.
   */
  private Long workflowTemplateId;
  private String emailAddress;
  private String mailSubject;
  private String mailSender;
  private String mailText;
  /**
   * The send flags are Boolean objects, so each can be null as well as true or false. Test them
   * with Boolean.TRUE.equals rather than unboxing, since unboxing throws NullPointerException on
   * null.
   */
  private Boolean sendWhenRejected;
  private Boolean sendWhenError;
  private Boolean sendDoc;
  private Boolean sendSignedDoc;
  private Boolean sendReport;
  private Boolean sendPubProtocol;
  private Boolean sendCompltProtocol;
  
  private static final String[] attributeNames = {
    "workflowTemplateId",
    "emailaddress",
    "mailsubject",
    "mailsender",
    "mailtext",
    "sendWhenRejected",
    "sendWhenError",
    "sendDoc",
    "sendSignedDoc",
    "sendReport",
    "sendPubProtocol",
    "sendCompltProtocol"
  };
  
  @Override
  public String[] defAttributes() {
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
   * Sets the workflow template whose closing mail this is.
   */
  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setMailSubject(String mailSubject) {
    this.mailSubject = mailSubject;
  }

  public void setMailSender(String mailSender) {
    this.mailSender = mailSender;
  }

  public void setMailText(String mailText) {
    this.mailText = mailText;
  }

  public void setSendWhenRejected(Boolean sendWhenRejected) {
    this.sendWhenRejected = sendWhenRejected;
  }

  public void setSendWhenError(Boolean sendWhenError) {
    this.sendWhenError = sendWhenError;
  }

  public void setSendDoc(Boolean sendDoc) {
    this.sendDoc = sendDoc;
  }

  public void setSendSignedDoc(Boolean sendSignedDoc) {
    this.sendSignedDoc = sendSignedDoc;
  }

  public void setSendReport(Boolean sendReport) {
    this.sendReport = sendReport;
  }

  public void setSendPubProtocol(Boolean sendPubProtocol) {
    this.sendPubProtocol = sendPubProtocol;
  }

  public void setSendCompltProtocol(Boolean sendCompltProtocol) {
    this.sendCompltProtocol = sendCompltProtocol;
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  /**
   * Returns the address exactly as it was set; this class checks neither its format nor its
   * length.
   */
  public String getEmailAddress() {
    return emailAddress;
  }

  public String getMailSubject() {
    return mailSubject;
  }

  public String getMailSender() {
    return mailSender;
  }

  public String getMailText() {
    return mailText;
  }

  public Boolean getSendWhenRejected() {
    return sendWhenRejected;
  }

  public Boolean getSendWhenError() {
    return sendWhenError;
  }

  public Boolean getSendDoc() {
    return sendDoc;
  }

  public Boolean getSendSignedDoc() {
    return sendSignedDoc;
  }

  public Boolean getSendReport() {
    return sendReport;
  }

  public Boolean getSendPubProtocol() {
    return sendPubProtocol;
  }

  public Boolean getSendCompltProtocol() {
    return sendCompltProtocol;
  }
}
