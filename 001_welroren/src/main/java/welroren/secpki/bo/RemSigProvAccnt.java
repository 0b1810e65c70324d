package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The account of a user (or external user) at a remote signature provider, with its identification
 * state.
 */
public class RemSigProvAccnt extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "addressFlag",
    "birthDate",
    "countryFlag",
    "emailFlag",
    "extUserId",
    "idCardFlag",
    "identificationDate",
    "licenseFlag",
    "orgId",
    "passportFlag",
    "phoneFlag",
    "phoneNumber",
    "providerType",
    "regionFlag",
    "remSigProvTypeId",
    "remSigProvUsername",
    "signMeIdentityId",
    "taxFlag",
    "verifiedFlag",
    "userIdId"
  };

  private Boolean addressFlag;
  private Date birthDate;
  private Integer countryFlag;
  private Boolean emailFlag;
  private Long extUserId;
  private Boolean idCardFlag;
  private Date identificationDate;
  private Boolean licenseFlag;
  private Long orgId;
  private Boolean passportFlag;
  private Boolean phoneFlag;
  private String phoneNumber;
  private Long providerType;
  private Boolean regionFlag;
  private Long remSigProvTypeId;
  private String remSigProvUsername;
  private String signMeIdentityId;
  private Boolean taxFlag;
  private Boolean verifiedFlag;
  private Long userIdId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getAddressFlag()
  {
    return addressFlag;
  }

  public void setAddressFlag(Boolean addressFlag)
  {
    this.addressFlag = addressFlag;
  }

  public Date getBirthDate()
  {
    return birthDate;
  }

  public void setBirthDate(Date birthDate)
  {
    this.birthDate = birthDate;
  }

  public Integer getCountryFlag()
  {
    return countryFlag;
  }

  public void setCountryFlag(Integer countryFlag)
  {
    this.countryFlag = countryFlag;
  }

  public Boolean getEmailFlag()
  {
    return emailFlag;
  }

  public void setEmailFlag(Boolean emailFlag)
  {
    this.emailFlag = emailFlag;
  }

  public Long getExtUserId()
  {
    return extUserId;
  }

  public void setExtUserId(Long extUserId)
  {
    this.extUserId = extUserId;
  }

  public Boolean getIdCardFlag()
  {
    return idCardFlag;
  }

  public void setIdCardFlag(Boolean idCardFlag)
  {
    this.idCardFlag = idCardFlag;
  }

  public Date getIdentificationDate()
  {
    return identificationDate;
  }

  public void setIdentificationDate(Date identificationDate)
  {
    this.identificationDate = identificationDate;
  }

  public Boolean getLicenseFlag()
  {
    return licenseFlag;
  }

  public void setLicenseFlag(Boolean licenseFlag)
  {
    this.licenseFlag = licenseFlag;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Boolean getPassportFlag()
  {
    return passportFlag;
  }

  public void setPassportFlag(Boolean passportFlag)
  {
    this.passportFlag = passportFlag;
  }

  public Boolean getPhoneFlag()
  {
    return phoneFlag;
  }

  public void setPhoneFlag(Boolean phoneFlag)
  {
    this.phoneFlag = phoneFlag;
  }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber)
  {
    this.phoneNumber = phoneNumber;
  }

  public Long getProviderType()
  {
    return providerType;
  }

  public void setProviderType(Long providerType)
  {
    this.providerType = providerType;
  }

  public Boolean getRegionFlag()
  {
    return regionFlag;
  }

  public void setRegionFlag(Boolean regionFlag)
  {
    this.regionFlag = regionFlag;
  }

  public Long getRemSigProvTypeId()
  {
    return remSigProvTypeId;
  }

  public void setRemSigProvTypeId(Long remSigProvTypeId)
  {
    this.remSigProvTypeId = remSigProvTypeId;
  }

  public String getRemSigProvUsername()
  {
    return remSigProvUsername;
  }

  public void setRemSigProvUsername(String remSigProvUsername)
  {
    this.remSigProvUsername = remSigProvUsername;
  }

  public String getSignMeIdentityId()
  {
    return signMeIdentityId;
  }

  public void setSignMeIdentityId(String signMeIdentityId)
  {
    this.signMeIdentityId = signMeIdentityId;
  }

  public Boolean getTaxFlag()
  {
    return taxFlag;
  }

  public void setTaxFlag(Boolean taxFlag)
  {
    this.taxFlag = taxFlag;
  }

  public Boolean getVerifiedFlag()
  {
    return verifiedFlag;
  }

  public void setVerifiedFlag(Boolean verifiedFlag)
  {
    this.verifiedFlag = verifiedFlag;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  /** The user of an account is its user id. */
  @Override
  public Long getUserId()
  {
    return userIdId;
  }
}
