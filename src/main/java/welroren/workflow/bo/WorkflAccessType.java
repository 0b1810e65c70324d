/*
 * Describes a workflow access type by its description, the only attribute that defAttributes
 * lists. validate requires that description and caps it at 100 characters, and simple
 * identification is switched off.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * This class specifies a type of access for workflows.
 */
public class WorkflAccessType extends BusinessObject
{
  private static final long serialVersionUID = 20200904001L;
  /** Type of Access */
  private Integer accessTypeId;

  private static final String[] attributeNames = {
    "description"
  };

  @Override
  public String[] defAttributes() { return attributeNames; }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  @Override
  public void validate() throws MaxLengthException {
    final String dn = getDescription();
    if (dn == null) {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    // A 101-character description fails here, while one of exactly 100 characters passes.
    if (dn.length() > 100) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }

  public Integer getAccessTypeId() {
    return accessTypeId;
  }
}
