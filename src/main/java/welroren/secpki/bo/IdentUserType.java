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

  /** Receivers of identification data; a receiver's code is the value of its provider type. */
  public enum ReceiverType
  {
    SIGN_ME(Type.SIGN_ME);

    private final Type type;

    ReceiverType(Type type)
    {
      this.type = type;
    }

    public int getCode()
    {
      return type.getValue();
    }
  }
}
