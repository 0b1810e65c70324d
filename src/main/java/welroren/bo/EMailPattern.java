/*
 * E-mail template for an org, pattern type and language, with an optional group id, a subject and
 * a body held as raw bytes. validate requires org, type, language, subject and body, caps the
 * subject at 255 characters, and caps the description at 255 only when it is present.
 * getDescription and setDescription are overridden to use description5, so getDescription returns
 * that field rather than any inherited value.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EMailPattern extends BusinessObject {
  
  private static final long serialVersionUID = 20250424001L;
  
  private static final String[] attributeNames = new String[] {
    "orgId",
    "eMailPttrnTypeId",
    "eMailGroupId",
    "languageId",
    "modified",
    "dateChanged",
    "modifiedBy",
    "description",
    "Subject",
    "emailBody",
    "oldFormat",
  };
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  @Override
  public void validate() throws MaxLengthException {
    // Checks run in the order org, type, language, description, subject, body and stop at the
    // first failure; a null description is allowed, but 256 characters fail with TOO_LONG.
    if (getOrgId() == null) {
      throw new MaxLengthException(this, "OrgId", BoErrorType.REQUIRED);
    }
    if (getEMailPttrnTypeId() == null) {
      throw new MaxLengthException(this, "EMailPttrnTypeId", BoErrorType.REQUIRED);
    }
    if (getLanguageId() == null) {
      throw new MaxLengthException(this, "LanguageId", BoErrorType.REQUIRED);
    }
    String descr = getDescription();
    if (descr != null && descr.length() > 255) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
    String subj = getSubject();
    if (subj == null) {
      throw new MaxLengthException(this, "Subject", BoErrorType.REQUIRED);
    }
    if (subj.length() > 255) {
      throw new MaxLengthException(this, "Subject", BoErrorType.TOO_LONG);
    }
    // Only the presence of the body is tested; an empty byte array passes, since there is no
    // length rule.
    if (getEmailBody() == null) {
      throw new MaxLengthException(this, "EmailBody", BoErrorType.REQUIRED);
    }
  }

  /**
   * validate requires orgId and languageId but not eMailGroupId, which may stay null.
   */
  private Long orgId;
  /**
   * Integer, matching the Integer id used by EMailPttrnType.
   */
  private Integer eMailPttrnTypeId;
  private Long eMailGroupId;
  private Long languageId;
  private Boolean modified;
  private Long modifiedBy;
  private String description5; 
  private String subject;
  /**
   * getEmailBody and setEmailBody pass the same array reference in and out, so later changes to
   * the caller's array show up here.
   */
  private byte[] emailBody;
  private Boolean oldFormat;
  
  public Long getOrgId() {
    return orgId;
  }
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
  public Integer getEMailPttrnTypeId() {
    return eMailPttrnTypeId;
  }
  public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) {
    this.eMailPttrnTypeId = eMailPttrnTypeId;
  }
  public Long getEMailGroupId() {
    return eMailGroupId;
  }
  public void setEMailGroupId(Long eMailGroupId) {
    this.eMailGroupId = eMailGroupId;
  }
  public Long getLanguageId() {
    return languageId;
  }
  public void setLanguageId(Long languageId) {
    this.languageId = languageId;
  }
  public void setModified(Boolean modified) {
    this.modified = modified;
  }
  public Long getModifiedBy() {
    return modifiedBy;
  }
  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }
  @Override
  public String getDescription() {
    return description5;
  }
  /**
   * Writes description5, keeping it paired with getDescription above.
   */
  @Override
  public void setDescription(String description5) {
    this.description5 = description5;
  }
  public String getSubject() {
    return subject;
  }
  public void setSubject(String subject) {
    this.subject = subject;
  }
  public byte[] getEmailBody() {
    return emailBody;
  }
  public void setEmailBody(byte[] emailBody) {
    this.emailBody = emailBody;
  }
  public Boolean getOldFormat() {
    return oldFormat;
  }
  public void setOldFormat(Boolean oldFormat) {
    this.oldFormat = oldFormat;
  }
  
}
