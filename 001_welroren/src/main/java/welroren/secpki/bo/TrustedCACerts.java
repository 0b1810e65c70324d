package welroren.secpki.bo;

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
    "certificate"
  };

  private Long cacheCheckId;
  private Long trustedCAId;
  private byte[] certificate;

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
}
