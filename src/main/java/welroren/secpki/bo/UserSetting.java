package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A setting of a user, stored with its data type as a string, number, date or flag.
 */
public class UserSetting extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "datatypeId",
    "stringValue",
    "userIdId",
    "booleanValue",
    "dateValue",
    "label",
    "name",
    "numericValue",
    "status"
  };

  private Long datatypeId;
  private String stringValue;
  private Boolean booleanValue;
  private Date dateValue;
  private String label;
  private Long numericValue;
  private Long status;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getDatatypeId()
  {
    return datatypeId;
  }

  public void setDatatypeId(Long datatypeId)
  {
    this.datatypeId = datatypeId;
  }

  public String getStringValue()
  {
    return stringValue;
  }

  public void setStringValue(String stringValue)
  {
    this.stringValue = stringValue;
  }

  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  /** The id of the user id (column useridid) the setting belongs to, the value of getUserId. */
  public Long getUserIdId()
  {
    return userId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userId = userIdId;
  }

  public Boolean getBooleanValue()
  {
    return booleanValue;
  }

  public void setBooleanValue(Boolean booleanValue)
  {
    this.booleanValue = booleanValue;
  }

  public Date getDateValue()
  {
    return dateValue;
  }

  public void setDateValue(Date dateValue)
  {
    this.dateValue = dateValue;
  }

  public String getLabel()
  {
    return label;
  }

  /** The setting's key, stored as its label and as its name, by which the absence query finds it. */
  public void setLabel(String label)
  {
    this.label = label;
    setName(label);
  }

  public Long getNumericValue()
  {
    return numericValue;
  }

  public void setNumericValue(Long numericValue)
  {
    this.numericValue = numericValue;
  }

  public Long getStatus()
  {
    return status;
  }

  public void setStatus(Long status)
  {
    this.status = status;
  }
}
