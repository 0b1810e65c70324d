package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A URL of a trusted CA (CRL or OCSP).
 */
public class TrustedCAURL extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "trustedCAId",
    "url"
  };

  private Long trustedCAId;
  private String url;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getTrustedCAId()
  {
    return trustedCAId;
  }

  public void setTrustedCAId(Long trustedCAId)
  {
    this.trustedCAId = trustedCAId;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  /** The ID of the URL. */
  public Long z()
  {
    return getId();
  }

  /** The URL. */
  public String b()
  {
    return url;
  }
}
