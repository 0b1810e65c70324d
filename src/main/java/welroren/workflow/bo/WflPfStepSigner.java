/*
 * Holds one signer of a portfolio step: ids of the step, portfolio, users, groups and certificate,
 * a set of flags named for address, ID card, licence, passport, phone, tax, region, country and
 * more, and the signature image, position and annotation. It adds these fields to
 * WorkflStepSigner. defAttributes returns one list naming both the fields declared here and names
 * with no field in this class, such as emailAddress or lastName. Every field is a nullable value
 * with a plain getter and setter, and isPrimary is the only helper that maps null to false.
 */
package welroren.workflow.bo;

import java.util.Date;

/**
 * A signer of a portfolio step. It extends the template step signer with the portfolio step, the
 * portfolio, the external secret and the identification flags.
 */
public class WflPfStepSigner extends WorkflStepSigner
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Names such as contactDirGroupId, emailAddress, firstName, lastName, name, signerType and
   * userId have no field declared in this class.
   */
  private static final String[] attributeNames = {
    "addressFlag",
    "birthDate",
    "certificateId",
    "contactDirGroupId",
    "countryFlag",
    "emailAddress",
    "emailFlag",
    "externalGroupId",
    "externalUserId",
    "genericUserGroupId",
    "groupSigner",
    "idCardFlag",
    "licenseFlag",
    "mobilePhoneNr",
    "passportFlag",
    "phoneFlag",
    "portfolioId",
    "regionFlag",
    "secSignIdName",
    "signed",
    "signerName",
    "signerType",
    "signerTypeId",
    "taxFlag",
    "userGroupId",
    "userId",
    "userIdId",
    "verifiedFlag",
    "workflPfStepId",
    "primary",
    "active",
    "address2",
    "anchor",
    "certificate",
    "certificateRef",
    "companyName",
    "external",
    "externalName",
    "firstName",
    "groupRefId",
    "initialsFlag",
    "lastName",
    "location",
    "locked",
    "name",
    "patternId",
    "placeholder",
    "replacedSignerId",
    "salutation",
    "secret",
    "signatureAnnotation",
    "signatureFlag",
    "signatureImage",
    "signaturePosition",
    "signerEnabled",
    "softkey",
    "userRefId",
    "wflPfStepSignerRefId"
  };

  /**
   * The flag fields are Boolean objects that stay null until set; their getters return them as
   * they are, so a test such as if (signer.getTaxFlag()) throws NullPointerException when the flag
   * was never set.
   */
  private Boolean addressFlag;
  /**
   * birthDate is a mutable Date kept by reference: setBirthDate stores the caller's object and
   * getBirthDate hands the same object back, so changing it afterwards changes this signer.
   */
  private Date birthDate;
  private Long certificateId;
  /**
   * countryFlag is an Integer, unlike the Boolean flags beside it, so it can carry more than yes
   * or no; nothing here limits its range.
   */
  private Integer countryFlag;
  private Boolean emailFlag;
  private Long externalGroupId;
  private Long externalUserId;
  private Long genericUserGroupId;
  private Boolean groupSigner;
  private Boolean idCardFlag;
  private Boolean licenseFlag;
  private Boolean passportFlag;
  private Boolean phoneFlag;
  private Long portfolioId;
  private Boolean regionFlag;
  private String secSignIdName;
  /**
   * signed has no is-method, so getSigned returns null for a signer whose signed state was never
   * set.
   */
  private Boolean signed;
  private Boolean taxFlag;
  private Boolean verifiedFlag;
  private Long workflPfStepId;
  /**
   * primary has both getPrimary, which can return null, and isPrimary, which gives a plain
   * boolean.
   */
  private Boolean primary;
  /**
   * active and signerEnabled have no is-method here, unlike primary, so their getters may return
   * null and callers must decide what null means.
   */
  private Boolean active;
  private String address2;
  private String anchor;
  /**
   * certificate and signatureImage are byte arrays held by reference: the setters do not copy them
   * and the getters return the stored array, so writing into a returned array alters this signer.
   */
  private byte[] certificate;
  private Long certificateRef;
  private String externalName;
  private Long groupRefId;
  private Boolean initialsFlag;
  private String location;
  private Boolean locked;
  /**
   * replacedSignerId and the other Long references are plain ids; nothing in this class checks
   * that they point at existing records or that they agree with one another.
   */
  private Long replacedSignerId;
  /**
   * secret is stored and returned exactly as given; this class does no processing on it.
   */
  private String secret;
  private Long signatureAnnotation;
  private Boolean signatureFlag;
  private byte[] signatureImage;
  private String signaturePosition;
  private Boolean signerEnabled;
  private Long userRefId;
  private Long wflPfStepSignerRefId;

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

  public Long getCertificateId()
  {
    return certificateId;
  }

  public void setCertificateId(Long certificateId)
  {
    this.certificateId = certificateId;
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

  public Long getExternalGroupId()
  {
    return externalGroupId;
  }

  public void setExternalGroupId(Long externalGroupId)
  {
    this.externalGroupId = externalGroupId;
  }

  public Long getExternalUserId()
  {
    return externalUserId;
  }

  public void setExternalUserId(Long externalUserId)
  {
    this.externalUserId = externalUserId;
  }

  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId)
  {
    this.genericUserGroupId = genericUserGroupId;
  }

  public Boolean getGroupSigner()
  {
    return groupSigner;
  }

  public void setGroupSigner(Boolean groupSigner)
  {
    this.groupSigner = groupSigner;
  }

  public Boolean getIdCardFlag()
  {
    return idCardFlag;
  }

  public void setIdCardFlag(Boolean idCardFlag)
  {
    this.idCardFlag = idCardFlag;
  }

  public Boolean getLicenseFlag()
  {
    return licenseFlag;
  }

  public void setLicenseFlag(Boolean licenseFlag)
  {
    this.licenseFlag = licenseFlag;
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

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Boolean getRegionFlag()
  {
    return regionFlag;
  }

  public void setRegionFlag(Boolean regionFlag)
  {
    this.regionFlag = regionFlag;
  }

  public String getSecSignIdName()
  {
    return secSignIdName;
  }

  public void setSecSignIdName(String secSignIdName)
  {
    this.secSignIdName = secSignIdName;
  }

  public Boolean getSigned()
  {
    return signed;
  }

  public void setSigned(Boolean signed)
  {
    this.signed = signed;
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

  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }

  public Boolean getPrimary()
  {
    return primary;
  }

  /**
   * Only TRUE counts: a signer whose primary was never set, or was set to FALSE, is not primary.
   */
  public boolean isPrimary()
  {
    return Boolean.TRUE.equals(primary);
  }

  public void setPrimary(Boolean primary)
  {
    this.primary = primary;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public String getAddress2()
  {
    return address2;
  }

  public void setAddress2(String address2)
  {
    this.address2 = address2;
  }

  public String getAnchor()
  {
    return anchor;
  }

  public void setAnchor(String anchor)
  {
    this.anchor = anchor;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  public Long getCertificateRef()
  {
    return certificateRef;
  }

  public void setCertificateRef(Long certificateRef)
  {
    this.certificateRef = certificateRef;
  }

  public String getExternalName()
  {
    return externalName;
  }

  public void setExternalName(String externalName)
  {
    this.externalName = externalName;
  }

  public Long getGroupRefId()
  {
    return groupRefId;
  }

  public void setGroupRefId(Long groupRefId)
  {
    this.groupRefId = groupRefId;
  }

  public Boolean getInitialsFlag()
  {
    return initialsFlag;
  }

  public void setInitialsFlag(Boolean initialsFlag)
  {
    this.initialsFlag = initialsFlag;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public Boolean getLocked()
  {
    return locked;
  }

  public void setLocked(Boolean locked)
  {
    this.locked = locked;
  }

  public Long getReplacedSignerId()
  {
    return replacedSignerId;
  }

  public void setReplacedSignerId(Long replacedSignerId)
  {
    this.replacedSignerId = replacedSignerId;
  }

  public String getSecret()
  {
    return secret;
  }

  public void setSecret(String secret)
  {
    this.secret = secret;
  }

  public Long getSignatureAnnotation()
  {
    return signatureAnnotation;
  }

  public void setSignatureAnnotation(Long signatureAnnotation)
  {
    this.signatureAnnotation = signatureAnnotation;
  }

  public Boolean getSignatureFlag()
  {
    return signatureFlag;
  }

  public void setSignatureFlag(Boolean signatureFlag)
  {
    this.signatureFlag = signatureFlag;
  }

  public byte[] getSignatureImage()
  {
    return signatureImage;
  }

  public void setSignatureImage(byte[] signatureImage)
  {
    this.signatureImage = signatureImage;
  }

  public String getSignaturePosition()
  {
    return signaturePosition;
  }

  public void setSignaturePosition(String signaturePosition)
  {
    this.signaturePosition = signaturePosition;
  }

  public Boolean getSignerEnabled()
  {
    return signerEnabled;
  }

  public void setSignerEnabled(Boolean signerEnabled)
  {
    this.signerEnabled = signerEnabled;
  }

  public Long getUserRefId()
  {
    return userRefId;
  }

  public void setUserRefId(Long userRefId)
  {
    this.userRefId = userRefId;
  }

  public Long getWflPfStepSignerRefId()
  {
    return wflPfStepSignerRefId;
  }

  public void setWflPfStepSignerRefId(Long wflPfStepSignerRefId)
  {
    this.wflPfStepSignerRefId = wflPfStepSignerRefId;
  }
}
