/*
 * Holds one diversion entry as a BusinessObject: four address strings and the smtpSignConfigId it
 * is linked to, with names reported through defAttributes. The setters store each string as given
 * with no format check, so any mix of the four may be null.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp sign divert to record.
 */
public class SmtpSignDivertTo extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "divertAddress",
    "originalAddress",
    "smtpSignConfigId",
    "divertTo",
    "recipient"
  };

  private String divertAddress;
  private String originalAddress;
  /**
   * Holds only the id, not the config object, so this entry cannot reach the config's settings by
   * itself.
   */
  private Long smtpSignConfigId;
  private String divertTo;
  private String recipient;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy.
    return attributeNames;
  }

  public String getDivertAddress()
  {
    return divertAddress;
  }

  public void setDivertAddress(String divertAddress)
  {
    this.divertAddress = divertAddress;
  }

  public String getOriginalAddress()
  {
    return originalAddress;
  }

  public void setOriginalAddress(String originalAddress)
  {
    this.originalAddress = originalAddress;
  }

  public Long getSmtpSignConfigId()
  {
    return smtpSignConfigId;
  }

  public void setSmtpSignConfigId(Long smtpSignConfigId)
  {
    this.smtpSignConfigId = smtpSignConfigId;
  }

  public String getDivertTo()
  {
    return divertTo;
  }

  public void setDivertTo(String divertTo)
  {
    this.divertTo = divertTo;
  }

  public String getRecipient()
  {
    return recipient;
  }

  public void setRecipient(String recipient)
  {
    this.recipient = recipient;
  }
}
