/*
 * Logs one SMS: a phone number, a delivery status and delivery details kept as text, the gateway
 * and gateway account, and the organisation and user ID it concerns. The recipient's first name,
 * last name and email address are held on the record itself next to userIdId, so the row carries
 * them without a lookup. Every member is a plain accessor.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A sent SMS message and its delivery status.
 */
public class SmsHistory extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Ten names in the same order as the fields, one name for each field.
   */
  private static final String[] attributeNames = {
    "mobilePhoneNr",
    "status",
    "orgId",
    "userIdId",
    "gatewayId",
    "gatewayAccountId",
    "deliveryDetails",
    "firstName",
    "lastName",
    "emailAddress"
  };

  private String mobilePhoneNr;
  /**
   * Status is a free String with no constants or checks here, unlike the Integer status fields of
   * other records in this package.
   */
  private String status;
  private Long orgId;
  private Long userIdId;
  private Long gatewayId;
  private Long gatewayAccountId;
  /**
   * Unbounded text; this class applies no length limit.
   */
  private String deliveryDetails;
  private String firstName;
  private String lastName;
  private String emailAddress;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getMobilePhoneNr()
  {
    return mobilePhoneNr;
  }

  public void setMobilePhoneNr(String mobilePhoneNr)
  {
    this.mobilePhoneNr = mobilePhoneNr;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public Long getGatewayId()
  {
    return gatewayId;
  }

  public void setGatewayId(Long gatewayId)
  {
    this.gatewayId = gatewayId;
  }

  public Long getGatewayAccountId()
  {
    return gatewayAccountId;
  }

  public void setGatewayAccountId(Long gatewayAccountId)
  {
    this.gatewayAccountId = gatewayAccountId;
  }

  public String getDeliveryDetails()
  {
    return deliveryDetails;
  }

  public void setDeliveryDetails(String deliveryDetails)
  {
    this.deliveryDetails = deliveryDetails;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }
}
