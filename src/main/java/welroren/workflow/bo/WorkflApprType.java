/*
 * Describes a workflow approval type by its description alone. validate requires that description
 * and caps it at 100 characters, and simple identification is switched off.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * This class specifies an approval type for workflows.
 */
public class WorkflApprType extends BusinessObject
{
  private static final long serialVersionUID = 20201117001L;

  private static final String[] attributeNames =
  {
    "description"
  };
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  @Override
  public void validate() throws MaxLengthException
  {
    final String dn = getDescription();
    // A null description is reported as REQUIRED before any length check runs, so the length test
    // never sees null.
    if (dn == null)
    {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    if (dn.length() > 100)
    {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }
}
