/*
 * Holds a server-side key and certificate as an Entity: the private key and certificate as raw
 * byte arrays, four validity dates, an activation flag and date, and the owning org and user ids.
 * defAttributes reports fifteen names. Two of them, "name" and "description", have no field
 * declared in this class. The accessors store and return values without checks.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;

/**
 * A software sign unit: a key and certificate kept on the server for a user or for sealing.
 */
public class SoftSignUnit extends Entity
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "activationDate",
    "active",
    "certName",
    "certificate",
    "description",
    "holderName",
    "name",
    "privateKey",
    "validFrom",
    "validNotAfter",
    "validNotBefore",
    "validTo",
    "orgId",
    "sealOnly",
    "userIdId"
  };

  private Date activationDate;
  private Boolean active;
  private String certName;
  /**
   * The byte arrays are stored and returned by reference, so editing the array a getter returns
   * also changes this object's certificate or key.
   */
  private byte[] certificate;
  private String holderName;
  private byte[] privateKey;
  /**
   * validFrom and validTo, and validNotBefore and validNotAfter, are two independent pairs of
   * mutable Dates held by reference. Nothing here keeps the pairs equal or checks that a start
   * precedes its end.
   */
  private Date validFrom;
  private Date validNotAfter;
  private Date validNotBefore;
  private Date validTo;
  private Long orgId;
  /**
   * Boxed, so null and false are different stored values, and nothing here ties this flag to
   * whether userIdId is set.
   */
  private Boolean sealOnly;
  private Long userIdId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Date getActivationDate()
  {
    return activationDate;
  }

  public void setActivationDate(Date activationDate)
  {
    this.activationDate = activationDate;
  }

  public Boolean getActive()
  {
    return active;
  }

  public boolean isActive()
  {
    // Treats null as inactive. With active unset, getActive returns null while isActive returns
    // false, and neither call throws.
    return Boolean.TRUE.equals(active);
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public String getCertName()
  {
    return certName;
  }

  public void setCertName(String certName)
  {
    this.certName = certName;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  /**
   * Reads the description field declared in a superclass, and this class has no setter for it.
   */
  public String getDescription()
  {
    return description;
  }

  public String getHolderName()
  {
    return holderName;
  }

  public void setHolderName(String holderName)
  {
    this.holderName = holderName;
  }

  public byte[] getPrivateKey()
  {
    return privateKey;
  }

  public void setPrivateKey(byte[] privateKey)
  {
    this.privateKey = privateKey;
  }

  public Date getValidFrom()
  {
    return validFrom;
  }

  public void setValidFrom(Date validFrom)
  {
    this.validFrom = validFrom;
  }

  public Date getValidNotAfter()
  {
    return validNotAfter;
  }

  public void setValidNotAfter(Date validNotAfter)
  {
    this.validNotAfter = validNotAfter;
  }

  public Date getValidNotBefore()
  {
    return validNotBefore;
  }

  public void setValidNotBefore(Date validNotBefore)
  {
    this.validNotBefore = validNotBefore;
  }

  public Date getValidTo()
  {
    return validTo;
  }

  public void setValidTo(Date validTo)
  {
    this.validTo = validTo;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Boolean getSealOnly()
  {
    return sealOnly;
  }

  public void setSealOnly(Boolean sealOnly)
  {
    this.sealOnly = sealOnly;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }
}
