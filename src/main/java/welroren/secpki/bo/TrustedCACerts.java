package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A certificate of a trusted CA.
 */
public class TrustedCACerts extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "cacheCheckId",
    "trustedCAId",
    "certificate",
    "serialNumber",
    "holder",
    "issuer",
    "validFrom",
    "validUntil",
    "revocationDate",
    "revocReasonTypeId"
  };

  private Long cacheCheckId;
  private Long trustedCAId;
  private byte[] certificate;

  /** Serial number of the certificate, hex digits. */
  private String serialNumber;

  /** Subject of the certificate. */
  private String holder;

  /** Issuer of the certificate. */
  private String issuer;

  /** Start of the validity. */
  private Date validFrom;

  /** End of the validity. */
  private Date validUntil;

  /** When the certificate was revoked, null while it is not. */
  private Date revocationDate;

  /** Reason of the revocation (RevocReasonType), null while it is not revoked. */
  private Long revocReasonTypeId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getCacheCheckId()
  {
    return cacheCheckId;
  }

  public void setCacheCheckId(Long cacheCheckId)
  {
    this.cacheCheckId = cacheCheckId;
  }

  public Long getTrustedCAId()
  {
    return trustedCAId;
  }

  public void setTrustedCAId(Long trustedCAId)
  {
    this.trustedCAId = trustedCAId;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  public String getSerialNumber()
  {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  public String getHolder()
  {
    return holder;
  }

  public void setHolder(String holder)
  {
    this.holder = holder;
  }

  public String getIssuer()
  {
    return issuer;
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }

  public Date getValidFrom()
  {
    return validFrom;
  }

  public void setValidFrom(Date validFrom)
  {
    this.validFrom = validFrom;
  }

  public Date getValidUntil()
  {
    return validUntil;
  }

  public void setValidUntil(Date validUntil)
  {
    this.validUntil = validUntil;
  }

  public Date getRevocationDate()
  {
    return revocationDate;
  }

  public void setRevocationDate(Date revocationDate)
  {
    this.revocationDate = revocationDate;
  }

  public Long getRevocReasonTypeId()
  {
    return revocReasonTypeId;
  }

  public void setRevocReasonTypeId(Long revocReasonTypeId)
  {
    this.revocReasonTypeId = revocReasonTypeId;
  }

  /** The ID of the certificate entry. */
  public Long z()
  {
    return getId();
  }

  /** The DER encoded certificate. */
  public byte[] a()
  {
    return certificate;
  }

  /** The serial number, hex digits. */
  public String m()
  {
    return serialNumber;
  }

  /** The subject of the certificate. */
  public String d()
  {
    return holder;
  }

  /** The issuer of the certificate. */
  public String f()
  {
    return issuer;
  }

  /** The start of the validity. */
  public Date g()
  {
    return validFrom;
  }

  /** The end of the validity. */
  public Date h()
  {
    return validUntil;
  }

  /** When the certificate was revoked, null while it is not. */
  public Date i()
  {
    return revocationDate;
  }

  /** The reason of the revocation, null while it is not revoked. */
  public Long j()
  {
    return revocReasonTypeId;
  }
}
