/*
 * Stores one named metadata value, with an optional note, for a workflow document within an
 * organization. The organization ID, document ID and name together form its key, as getIdName
 * spells out. validate runs the inherited check helpers on those key parts and on the two
 * free-text fields.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class WorkflDocMetadata extends BusinessObject {

  private static final long serialVersionUID = 20260102001L;

  private static final String[] attributeNames = {
    "orgId",
    "workflDocumentId",
    "dateChanged",
    "modifiedBy",
    "name",
    "value",
    "note"
  };

  private Long orgId;
  private Long workflDocumentId;
  private String name;
  private String value;
  private String note;

  /**
   * The key parts orgId, workflDocumentId and name are checked before value and note, so a failure
   * on a key part is reported first. name is passed a limit of 255, and value and note a limit of
   * 4000 each.
   */
  @Override
  public void validate() throws MaxLengthException {
    checkNotNull("orgId", getOrgId());
    checkNotNull("workflDocumentId", getWorkflDocumentId());
    checkRequiredLength("name", getName(), 255);
    checkMaxLength("value", getValue(), 4000);
    checkMaxLength("note", getNote(), 4000);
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
   * Lists the three key attributes separated by commas, with no spaces.
   */
  @Override
  public String getIdName() {
    return "orgId,workflDocumentId,name";
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getWorkflDocumentId() {
    return workflDocumentId;
  }

  public void setWorkflDocumentId(Long workflDocumentId) {
    this.workflDocumentId = workflDocumentId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public String getNote() {
    return note;
  }
}
