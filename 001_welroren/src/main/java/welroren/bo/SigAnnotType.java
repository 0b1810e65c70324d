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

  public static final int SIGNATURE = 1;
  public static final int SEAL = 2;
  public static final int INITIALS = 3;
  public static final int TIMESTAMP = 4;
  /** Every annotation type. */
  public static final int[] ALL_TYPES = {SIGNATURE, SEAL, INITIALS, TIMESTAMP};
}
