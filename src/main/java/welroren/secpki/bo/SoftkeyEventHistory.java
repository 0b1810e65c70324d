/*
 * Records one activation or deactivation event as a BusinessObject: the softSignUnitId, orgId and
 * userIdId it concerns, whether it activated, who changed it, a message and the event date. All
 * fields are plain stored values. Nothing here checks that the ids match an existing sign unit or
 * fills eventDate automatically.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * An activation or deactivation of a signature softkey (SoftSignUnit), with the reason.
 */
public class SoftkeyEventHistory extends BusinessObject
{
  private static final long serialVersionUID = 20261217101L;

  private static final String[] attributeNames = {
    "softSignUnitId",
    "orgId",
    "userIdId",
    "activated",
    "changedBy",
    "message",
    "eventDate"
  };

  private Long softSignUnitId;
  private Long orgId;
  private Long userIdId;
  /**
   * Boxed, so a record may hold null here, and a reader must treat null separately from false.
   */
  private Boolean activated;
  private Long changedBy;
  private String message;
  private Date eventDate;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getSoftSignUnitId() { return softSignUnitId; }

  public void setSoftSignUnitId(Long softSignUnitId) { this.softSignUnitId = softSignUnitId; }

  public Long getOrgId() { return orgId; }

  public void setOrgId(Long orgId) { this.orgId = orgId; }

  public Long getUserIdId() { return userIdId; }

  public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }

  public Boolean getActivated() { return activated; }

  public void setActivated(Boolean activated) { this.activated = activated; }

  public Long getChangedBy() { return changedBy; }

  public void setChangedBy(Long changedBy) { this.changedBy = changedBy; }

  public String getMessage() { return message; }

  public void setMessage(String message) { this.message = message; }

  /**
   * Returns the stored Date itself, so changing that object alters the record.
   */
  public Date getEventDate() { return eventDate; }

  public void setEventDate(Date eventDate) { this.eventDate = eventDate; }
}
