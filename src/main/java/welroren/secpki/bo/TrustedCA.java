package welroren.secpki.bo;

import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * A trusted certificate authority.
 */
public class TrustedCA extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "type",
    "subject",
    "startTime",
    "endTime",
    "status"
  };

  private Long type;

  /** Subject of the CA certificate. */
  private String subject;

  /** Start of the validity in milliseconds. */
  private Long startTime;

  /** End of the validity in milliseconds. */
  private Long endTime;

  /** Whether the CA is in force. */
  private Boolean status;

  /** The CRL and OCSP URLs of the CA, filled by the service, not stored with the CA. */
  private List<TrustedCAURL> urls;

  /** The certificates of the CA, filled by the service, not stored with the CA. */
  private List<TrustedCACerts> caCerts;

  /** The check configuration of the CA for the current org, filled by the service. */
  private OrgCACheckConf checkConf;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getType()
  {
    return type;
  }

  public void setType(Long type)
  {
    this.type = type;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public Long getStartTime()
  {
    return startTime;
  }

  public void setStartTime(Long startTime)
  {
    this.startTime = startTime;
  }

  public Long getEndTime()
  {
    return endTime;
  }

  public void setEndTime(Long endTime)
  {
    this.endTime = endTime;
  }

  public Boolean getStatus()
  {
    return status;
  }

  public void setStatus(Boolean status)
  {
    this.status = status;
  }

  public void setUrls(List<TrustedCAURL> urls)
  {
    this.urls = urls;
  }

  public void setCaCerts(List<TrustedCACerts> caCerts)
  {
    this.caCerts = caCerts;
  }

  public void setCheckConf(OrgCACheckConf checkConf)
  {
    this.checkConf = checkConf;
  }

  /** The ID of the CA. */
  public Long z()
  {
    return getId();
  }

  /** The subject of the CA certificate. */
  public String a()
  {
    return subject;
  }

  /** The start of the validity in milliseconds. */
  public Long b()
  {
    return startTime;
  }

  /** The end of the validity in milliseconds. */
  public Long d()
  {
    return endTime;
  }

  /** The type in its String form, null if it has none. */
  public String e()
  {
    return type == null ? null : String.valueOf(type);
  }

  /** The CRL and OCSP URLs of the CA. */
  public List<TrustedCAURL> f()
  {
    return urls;
  }

  /** The certificates of the CA. */
  public List<TrustedCACerts> g()
  {
    return caCerts;
  }

  /** The check configuration of the CA for the current org, null if it has none. */
  public OrgCACheckConf h()
  {
    return checkConf;
  }

  /** Whether the CA is in force. */
  public Boolean i()
  {
    return status;
  }
}
