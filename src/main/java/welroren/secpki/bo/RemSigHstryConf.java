/*
 * Holds an organisation's settings for the remote signature history as nullable fields with plain
 * accessors, and names them through defAttributes. Ten Boolean switches have two readers: a get
 * reader that returns the raw wrapper and an is reader that treats null as false. storeMobileNr
 * has only the raw reader. The two day counts are stored without checks, and the class enforces no
 * relation between deleteAfterDays and retentionDays.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * What the remote signature history of an organisation keeps, and for how long.
 */
public class RemSigHstryConf extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Fourteen names, one per field in declaration order. The array is shared by every instance.
   */
  private static final String[] attributeNames = {
    "deleteAfterDays",
    "orgId",
    "retentionDays",
    "storeMobileNr",
    "anonymizationEnabled",
    "certificateIncluded",
    "departmentIncluded",
    "emailIncluded",
    "firstNameIncluded",
    "hashIncluded",
    "lastNameIncluded",
    "signatureTypeIncluded",
    "transactIdIncluded",
    "userNameIncluded"
  };

  /**
   * Integer with no range check, so zero, negative and null values are kept as given. Nothing here
   * compares it with retentionDays.
   */
  private Integer deleteAfterDays;
  private Long orgId;
  private Integer retentionDays;
  /**
   * Has no is reader. getStoreMobileNr returns null when unset, so callers must test for null
   * before unboxing.
   */
  private Boolean storeMobileNr;
  private Boolean anonymizationEnabled;
  private Boolean certificateIncluded;
  private Boolean departmentIncluded;
  private Boolean emailIncluded;
  private Boolean firstNameIncluded;
  private Boolean hashIncluded;
  private Boolean lastNameIncluded;
  private Boolean signatureTypeIncluded;
  private Boolean transactIdIncluded;
  private Boolean userNameIncluded;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy.
    return attributeNames;
  }

  public Integer getDeleteAfterDays()
  {
    return deleteAfterDays;
  }

  public void setDeleteAfterDays(Integer deleteAfterDays)
  {
    this.deleteAfterDays = deleteAfterDays;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Integer getRetentionDays()
  {
    return retentionDays;
  }

  public void setRetentionDays(Integer retentionDays)
  {
    // Accepts null, zero or negative values unchanged.
    this.retentionDays = retentionDays;
  }

  public Boolean getStoreMobileNr()
  {
    return storeMobileNr;
  }

  public void setStoreMobileNr(Boolean storeMobileNr)
  {
    this.storeMobileNr = storeMobileNr;
  }

  public Boolean getAnonymizationEnabled()
  {
    return anonymizationEnabled;
  }

  /**
   * Example: after setAnonymizationEnabled(null), this returns false while getAnonymizationEnabled
   * returns null. Only Boolean.TRUE yields true.
   */
  public boolean isAnonymizationEnabled()
  {
    return Boolean.TRUE.equals(anonymizationEnabled);
  }

  public void setAnonymizationEnabled(Boolean anonymizationEnabled)
  {
    this.anonymizationEnabled = anonymizationEnabled;
  }

  public Boolean getCertificateIncluded()
  {
    return certificateIncluded;
  }

  public boolean isCertificateIncluded()
  {
    // Applies the same null-as-false rule as the other is readers, so an unset switch reads as not
    // included.
    return Boolean.TRUE.equals(certificateIncluded);
  }

  public void setCertificateIncluded(Boolean certificateIncluded)
  {
    this.certificateIncluded = certificateIncluded;
  }

  public Boolean getDepartmentIncluded()
  {
    return departmentIncluded;
  }

  public boolean isDepartmentIncluded()
  {
    return Boolean.TRUE.equals(departmentIncluded);
  }

  public void setDepartmentIncluded(Boolean departmentIncluded)
  {
    this.departmentIncluded = departmentIncluded;
  }

  public Boolean getEmailIncluded()
  {
    return emailIncluded;
  }

  public boolean isEmailIncluded()
  {
    return Boolean.TRUE.equals(emailIncluded);
  }

  public void setEmailIncluded(Boolean emailIncluded)
  {
    this.emailIncluded = emailIncluded;
  }

  public Boolean getFirstNameIncluded()
  {
    return firstNameIncluded;
  }

  public boolean isFirstNameIncluded()
  {
    return Boolean.TRUE.equals(firstNameIncluded);
  }

  public void setFirstNameIncluded(Boolean firstNameIncluded)
  {
    this.firstNameIncluded = firstNameIncluded;
  }

  public Boolean getHashIncluded()
  {
    return hashIncluded;
  }

  public boolean isHashIncluded()
  {
    return Boolean.TRUE.equals(hashIncluded);
  }

  public void setHashIncluded(Boolean hashIncluded)
  {
    this.hashIncluded = hashIncluded;
  }

  public Boolean getLastNameIncluded()
  {
    return lastNameIncluded;
  }

  public boolean isLastNameIncluded()
  {
    return Boolean.TRUE.equals(lastNameIncluded);
  }

  public void setLastNameIncluded(Boolean lastNameIncluded)
  {
    this.lastNameIncluded = lastNameIncluded;
  }

  public Boolean getSignatureTypeIncluded()
  {
    return signatureTypeIncluded;
  }

  public boolean isSignatureTypeIncluded()
  {
    return Boolean.TRUE.equals(signatureTypeIncluded);
  }

  public void setSignatureTypeIncluded(Boolean signatureTypeIncluded)
  {
    this.signatureTypeIncluded = signatureTypeIncluded;
  }

  public Boolean getTransactIdIncluded()
  {
    return transactIdIncluded;
  }

  public boolean isTransactIdIncluded()
  {
    return Boolean.TRUE.equals(transactIdIncluded);
  }

  public void setTransactIdIncluded(Boolean transactIdIncluded)
  {
    this.transactIdIncluded = transactIdIncluded;
  }

  public Boolean getUserNameIncluded()
  {
    return userNameIncluded;
  }

  public boolean isUserNameIncluded()
  {
    // Last of the ten null-as-false readers. It behaves exactly like isAnonymizationEnabled.
    return Boolean.TRUE.equals(userNameIncluded);
  }

  public void setUserNameIncluded(Boolean userNameIncluded)
  {
    this.userNameIncluded = userNameIncluded;
  }
}
