package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of identified user, by the identity provider that identified it.
 */
public class IdentUserType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name"
  };


  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /** Identity providers, by the value stored in IdentifiedUser.type. */
  public enum Type
  {
    SIGN_ME(1);

    private final int value;

    Type(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  /** Receivers of identification data, by code. */
  public enum ReceiverType
  {
    SIGN_ME("signme");

    private final String code;

    ReceiverType(String code)
    {
      this.code = code;
    }

    public String getCode()
    {
      return code;
    }
  }
}
