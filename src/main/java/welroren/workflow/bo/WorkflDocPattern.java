package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * A document context of an organization, with its own note, upload colour and rules for external
 * user groups.
 */
public class WorkflDocPattern extends BusinessObject
{
  private static final long serialVersionUID = 20211025001L;
  /** A note of the document context */
  private String note;
  /** Creation date */
  private Long dateCreated;
  /** Who created the context */
  private Long createdBy;
  /** The organization this context belongs to */
  private Long orgId;
  /** Whether this context is active */
  private Boolean active;
  /** Whether files are uploaded separately */
  private Boolean separateUpload;
  /** The background color of this context in the upload area */
  private String uploadBgColor;
  /** Allows external user group to sign within this document context */
  private Boolean externDocSign;
  /** Allows external user group to access within this document context */
  private Boolean externDocAccess;

  /**
   * workflowContextId and wrkflContextIndex are listed here but have no fields in this class.
   * shortName comes from the parent.
   */
  private static final String[] attributeNames =
  {
    "shortName",
    "dateCreated",
    "createdBy",
    "orgId",
    "active",
    "workflowContextId",
    "wrkflContextIndex",
    "note",
    "separateUpload",
    "uploadBgColor",
    "externDocSign",
    "externDocAccess"
  };

  @Override
  public String[] defAttributes() { return attributeNames; }

  /**
   * Every value checked here is optional: null passes each check.
   */
  @Override
  public void validate() throws MaxLengthException
  {
    String shortName = getShortName();
    if (shortName != null)
    { // allowed to have length 0
      if (shortName.length() > 255)
      {
        throw new MaxLengthException(this, "ShortName", BoErrorType.TOO_LONG, 255);
      }
    }
    
    final String note = getNote();
    if (note != null)
    { // allowed to have length 0
      if (note.length() > 4000)
      {
        throw new MaxLengthException(this, "Note", BoErrorType.TOO_LONG, 4000);
      }
    }

    // The upload colour is held as text of at most 25 characters.
    final String uploadBgColor = getUploadBgColor();
    if (uploadBgColor != null)
    {
      if (uploadBgColor.length() > 25)
      {
        throw new MaxLengthException(this, "UploadBgColor", BoErrorType.TOO_LONG, 25);
      }
    }
  }

  /** Returns the note. */
  public String getNote()
  {
    return note;
  }

  /** Sets the note */
  public void setNote(String note)
  {
    this.note = note;
  }

  /**
   * The creation date is held as a Long, not a Date.
   */
  public Long getDateCreated()
  {
    return dateCreated;
  }

  public void setDateCreated(Long dateCreated)
  {
    this.dateCreated = dateCreated;
  }

  public Long getCreatedBy()
  {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy)
  {
    this.createdBy = createdBy;
  }


  /**
   * orgId, active and separateUpload have setters only.
   */
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public void setSeparateUpload(Boolean separateUpload) {
    this.separateUpload = separateUpload;
  }

  public String getUploadBgColor() {
    return uploadBgColor;
  }

  public void setUploadBgColor(String uploadBgColor) {
    this.uploadBgColor = uploadBgColor;
  }

  public Boolean getExternDocSign() {
    return externDocSign;
  }

  public void setExternDocSign(Boolean externDocSign) {
    this.externDocSign = externDocSign;
  }

  public Boolean getExternDocAccess() {
    return externDocAccess;
  }

  public void setExternDocAccess(Boolean externDocAccess) {
    this.externDocAccess = externDocAccess;
  }
}
