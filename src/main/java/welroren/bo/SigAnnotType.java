package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of signature annotation.
 */
public class SigAnnotType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "description"
  };


  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getDescription()
  {
    return description;
  }

  /*
   * The annotation types are the signature groups of WorkflActionTypeDao.getSignatureGroup (1 simple,
   * 2 advanced, 3 qualified, 4 seal, 5 general signature, 6 initials, 8 action type 27) and 7, the
   * signature of the mail gateway (SecureMailProcessor).
   */
  public static final int SEAL = 4;
  public static final int INITIALS = 6;
  /** Every annotation type. */
  public static final int[] ALL_TYPES = {1, 2, 3, SEAL, 5, INITIALS, 7, 8};
}
