/*
 * Holds one account record at a remote signature provider as a business object: identity-check
 * flags and dates, provider links, a phone number and seventeen numbered person attributes.
 * defAttributes gives the base class the list of attribute names. Every value is read and written
 * through plain getters and setters. Only two methods compute anything: wantsSms looks at the
 * phone number, and getUserId answers with userIdId rather than an inherited value. The object
 * keeps no rules between its fields, so any value, including null, can be set in any order.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The account of a user (or external user) at a remote signature provider, with its identification
 * state.
 */
public class RemSigProvAccnt extends BusinessObject
{
  /**
   * Changing this value makes objects serialized under the old value fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * There are forty names, each spelling a field declared below and in the same order. userIdId is
   * listed; the inherited userId is not. A field added without an entry here is not among the
   * names defAttributes reports, and an entry without a field would still be reported.
   */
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
    "userIdId",
    "identificationLevel",
    "identificationDetails",
    "identityVerified",
    "personAttribute1",
    "personAttribute2",
    "personAttribute3",
    "personAttribute4",
    "personAttribute5",
    "personAttribute6",
    "personAttribute7",
    "personAttribute8",
    "personAttribute9",
    "personAttribute10",
    "personAttribute11",
    "personAttribute12",
    "personAttribute13",
    "personAttribute14",
    "personAttribute15",
    "personAttribute16",
    "personAttribute17"
  };

  /**
   * The flags are Boolean wrappers, so each has three states: null when never set, true or false.
   * The getters hand back null as it is, with no default.
   */
  private Boolean addressFlag;
  /**
   * The Date getters return the stored instance itself, and the setters keep the reference they
   * are given. A caller who changes that Date therefore changes this account too.
   */
  private Date birthDate;
  /**
   * Unlike the other flags this one is an Integer, so it carries a number rather than yes or no,
   * and it can also be null.
   */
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
  /**
   * providerType is a Long, so equals against an Integer holding the same number is false. Compare
   * numeric values when matching it against an Integer.
   */
  private Long providerType;
  private Boolean regionFlag;
  private Long remSigProvTypeId;
  private String remSigProvUsername;
  private String signMeIdentityId;
  private Boolean taxFlag;
  private Boolean verifiedFlag;
  /**
   * userIdId is the value getUserId returns. setUserIdId is the one method here that writes it,
   * and so it decides what this account reports as its user.
   */
  private Long userIdId;
  private String identificationLevel;
  private String identificationDetails;
  private Boolean identityVerified;
  /**
   * The seventeen person attributes are free strings, stored and returned unchanged. Nothing in
   * this class gives any number a meaning or checks its content.
   */
  private String personAttribute1;
  private String personAttribute2;
  private String personAttribute3;
  private String personAttribute4;
  private String personAttribute5;
  private String personAttribute6;
  private String personAttribute7;
  private String personAttribute8;
  private String personAttribute9;
  private String personAttribute10;
  private String personAttribute11;
  private String personAttribute12;
  private String personAttribute13;
  private String personAttribute14;
  private String personAttribute15;
  private String personAttribute16;
  private String personAttribute17;

  /**
   * Returns the shared static array itself, not a copy. Every instance reports the same object, so
   * a caller that writes into it changes the names for all instances.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * The getters and setters below store and return each value unchanged, with no null check,
   * validation or link between fields.
   */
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

  /** Whether the account has a phone number a TAN SMS can go to. */
  public boolean wantsSms()
  {
    // Only a null or zero-length number gives false. "" gives false, while " " (one space) or any
    // other non-empty text gives true, because the content is not checked for digits.
    return phoneNumber != null && !phoneNumber.isEmpty();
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

  public String getIdentificationLevel()
  {
    return identificationLevel;
  }

  public void setIdentificationLevel(String identificationLevel)
  {
    this.identificationLevel = identificationLevel;
  }

  public String getIdentificationDetails()
  {
    return identificationDetails;
  }

  public void setIdentificationDetails(String identificationDetails)
  {
    this.identificationDetails = identificationDetails;
  }

  public Boolean getIdentityVerified()
  {
    return identityVerified;
  }

  public void setIdentityVerified(Boolean identityVerified)
  {
    this.identityVerified = identityVerified;
  }

  public String getPersonAttribute1()
  {
    return personAttribute1;
  }

  public void setPersonAttribute1(String personAttribute1)
  {
    this.personAttribute1 = personAttribute1;
  }

  public String getPersonAttribute2()
  {
    return personAttribute2;
  }

  public void setPersonAttribute2(String personAttribute2)
  {
    this.personAttribute2 = personAttribute2;
  }

  public String getPersonAttribute3()
  {
    return personAttribute3;
  }

  public void setPersonAttribute3(String personAttribute3)
  {
    this.personAttribute3 = personAttribute3;
  }

  public String getPersonAttribute4()
  {
    return personAttribute4;
  }

  public void setPersonAttribute4(String personAttribute4)
  {
    this.personAttribute4 = personAttribute4;
  }

  public String getPersonAttribute5()
  {
    return personAttribute5;
  }

  public void setPersonAttribute5(String personAttribute5)
  {
    this.personAttribute5 = personAttribute5;
  }

  public String getPersonAttribute6()
  {
    return personAttribute6;
  }

  public void setPersonAttribute6(String personAttribute6)
  {
    this.personAttribute6 = personAttribute6;
  }

  public String getPersonAttribute7()
  {
    return personAttribute7;
  }

  public void setPersonAttribute7(String personAttribute7)
  {
    this.personAttribute7 = personAttribute7;
  }

  public String getPersonAttribute8()
  {
    return personAttribute8;
  }

  public void setPersonAttribute8(String personAttribute8)
  {
    this.personAttribute8 = personAttribute8;
  }

  public String getPersonAttribute9()
  {
    return personAttribute9;
  }

  public void setPersonAttribute9(String personAttribute9)
  {
    this.personAttribute9 = personAttribute9;
  }

  public String getPersonAttribute10()
  {
    return personAttribute10;
  }

  public void setPersonAttribute10(String personAttribute10)
  {
    this.personAttribute10 = personAttribute10;
  }

  public String getPersonAttribute11()
  {
    return personAttribute11;
  }

  public void setPersonAttribute11(String personAttribute11)
  {
    this.personAttribute11 = personAttribute11;
  }

  public String getPersonAttribute12()
  {
    return personAttribute12;
  }

  public void setPersonAttribute12(String personAttribute12)
  {
    this.personAttribute12 = personAttribute12;
  }

  public String getPersonAttribute13()
  {
    return personAttribute13;
  }

  public void setPersonAttribute13(String personAttribute13)
  {
    this.personAttribute13 = personAttribute13;
  }

  public String getPersonAttribute14()
  {
    return personAttribute14;
  }

  public void setPersonAttribute14(String personAttribute14)
  {
    this.personAttribute14 = personAttribute14;
  }

  public String getPersonAttribute15()
  {
    return personAttribute15;
  }

  public void setPersonAttribute15(String personAttribute15)
  {
    this.personAttribute15 = personAttribute15;
  }

  public String getPersonAttribute16()
  {
    return personAttribute16;
  }

  public void setPersonAttribute16(String personAttribute16)
  {
    this.personAttribute16 = personAttribute16;
  }

  public String getPersonAttribute17()
  {
    return personAttribute17;
  }

  public void setPersonAttribute17(String personAttribute17)
  {
    this.personAttribute17 = personAttribute17;
  }

  /** The user of an account is its user id. */
  @Override
  public Long getUserId()
  {
    // Overrides the inherited getter, so callers asking through the base type get userIdId. Any
    // inherited userId value is ignored here, and a null userIdId is returned as null.
    return userIdId;
  }
}
