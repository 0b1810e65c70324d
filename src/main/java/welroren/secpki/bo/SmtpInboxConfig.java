/*
 * Holds an orgId and two host and port pairs, primary and secondary, as a BusinessObject whose
 * attribute names come from defAttributes. Nothing here chooses between the pairs or checks a port
 * range.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp inbox config record.
 */
public class SmtpInboxConfig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "orgId",
    "host",
    "port",
    "secondaryHost",
    "secondaryPort"
  };

  private Long orgId;
  private String host;
  /**
   * Boxed, so null means an unset port. Unboxing a null from getPort into an int throws
   * NullPointerException, and the same applies to secondaryPort.
   */
  private Integer port;
  private String secondaryHost;
  private Integer secondaryPort;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, so writing into it changes the names for every
    // instance.
    return attributeNames;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public Integer getPort()
  {
    return port;
  }

  public void setPort(Integer port)
  {
    this.port = port;
  }

  public String getSecondaryHost()
  {
    return secondaryHost;
  }

  public void setSecondaryHost(String secondaryHost)
  {
    this.secondaryHost = secondaryHost;
  }

  public Integer getSecondaryPort()
  {
    return secondaryPort;
  }

  public void setSecondaryPort(Integer secondaryPort)
  {
    this.secondaryPort = secondaryPort;
  }
}
