/*
 * Describes a workflow document type by a single description that validate requires. getIdName
 * gives the identifier attribute as workflDocTypeID, and simple identification is off.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class WorkflDocType extends BusinessObject
{
  private static final long serialVersionUID = 20240829001L;

  private static final String[] attributeNames =
    {
        "description"
    };

  /**
   * Written by setDescription and read by getDescription, which validate checks.
   */
  private String description13;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * A null description fails as REQUIRED, and a non-null one over 255 characters fails as
   * TOO_LONG. An empty string passes.
   */
  @Override
  public void validate() throws MaxLengthException
  {
    String jwt = getDescription();
    if (jwt != null)
    { // optional
      if (jwt.length() > 255)
      {
        throw new MaxLengthException(this, "description", BoErrorType.TOO_LONG, 255);
      }
    } else throw new MaxLengthException(this, "description", BoErrorType.REQUIRED);
  }

  @Override
  public String getDescription()
  {
    return description13;
  }

  @Override
  public void setDescription(String val)
  {
    description13 = val;
  }

  @Override
  public String getIdName() {
    return "workflDocTypeID";
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }
}
