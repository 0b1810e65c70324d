package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Entity representing the transaction related history entries
 */
public class TransRelHstry extends Entity
{
  /**
   * Changing this value makes instances serialized with the old value fail to deserialize.
   */
  private static final long serialVersionUID = 20190517001L;

  /**
   * The id of the transaction
   */
  private java.lang.String transactionId;  

  /**
   * The id of the authentication session
   */
  private java.lang.Long authSessionId;  

  /**
   * Reference to the user
   */
  private java.lang.Long userIdId;

  /**
   * Reference to the PIN user
   */
  private java.lang.Long pinUserIdId;

  /**
   * Id of org
   */
  private java.lang.Long orgId;

  /**
   * Date and time of creation of the history entry
   */
  private java.util.Date dateCreated;

  /**
   * Indicates that the transaction was approved
   */
  private java.lang.Boolean accepted;
  
  /**
   * The state of the authentication session connected to the transaction.
   */
  private java.lang.Integer authSessionState;
  
  /**
   * The data used in the display of the name of the client.
   */
  private String tppName;
  
  /**
   * The title of the transaction
   */
  private String transactionTitle;
  
  
  /**
   * This shared static array is returned by defAttributes, and its order is the attribute order.
   */
  private final static String [] attributeNames = 
    {"transactionId",
     "authSessionId",
     "userIdId",
     "pinUserIdId",
     "orgID",
     "dateCreated",
     "releaseDate",
     "accepted",
     "authSessionState",
     "tppName",
     "transactionTitle",
     "transactionDescr",
     "restURL"
    };

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  /**
   * Checks run in order and the first failure throws. They are: transactionId required,
   * transactionId at most 255, then userIdId, then pinUserIdId. A caller therefore sees only the
   * earliest error, and an empty transactionId passes.
   */
  @Override
  public void validate() throws MaxLengthException
  {
    // Id
    java.lang.String s = this.getTransactionId();

    if (s == null)
    {
      throw new MaxLengthException(this, "transactionId", BoErrorType.REQUIRED);
    }
    else
    {
      // String.length counts UTF-16 units, not bytes, so 255 characters may need more storage
      // bytes.
      if (s.length() > 255)
      {
        throw new MaxLengthException(this, "transactionId", BoErrorType.TOO_LONG);
      }
    }

    // Both user references are required, even when they hold the same id.
    if (this.getUserIdId() == null)
    {
      throw new MaxLengthException(this, "userIdId", BoErrorType.REQUIRED);
    }
    if (this.getPinUserIdId() == null)
    {
      throw new MaxLengthException(this, "pinUserIdId", BoErrorType.REQUIRED);
    }
  }

  public java.lang.String getTransactionId()
  {
    return transactionId;
  }

  public void setTransactionId(java.lang.String transactionId)
  {
    this.transactionId = transactionId;
  }

  public void setAuthSessionId(java.lang.Long authSessionId)
  {
    this.authSessionId = authSessionId;
  }
  
  public java.lang.Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(java.lang.Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public void setPinUserIdId(java.lang.Long pinUserIdId)
  {
    this.pinUserIdId = pinUserIdId;
  }

  public java.lang.Long getPinUserIdId()
  {
    return pinUserIdId;
  }

  public java.lang.Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(java.lang.Long orgId)
  {
    this.orgId = orgId;
  }
  
  public java.util.Date getDateCreated()
  {
    return dateCreated;
  }

  public void setDateCreated(java.util.Date dateCreated)
  {
    this.dateCreated = dateCreated;
  }

  public java.lang.Boolean getAccepted()
  {
    return accepted;
  }

  public void setAccepted(java.lang.Boolean accepted)
  {
    this.accepted = accepted;
  }
  
  /**
   * Stored without a range check on the state value.
   */
  public void setAuthSessionState(java.lang.Integer state)
  {
    this.authSessionState = state;
  }
  
  public java.lang.String getTppName()
  {
    return tppName;
  }
  
  public void setTppName(java.lang.String tppName)
  {
    this.tppName = tppName;
  }
    
  public java.lang.String getTransactionTitle()
  {
    return transactionTitle;
  }
  
  public void setTransactionTitle(java.lang.String transactionTitle)
  {
    this.transactionTitle = transactionTitle;
  }

}
