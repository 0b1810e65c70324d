/*
 * Holds a client and a host string, tied to a config by smtpSignConfigId, as a BusinessObject that
 * lists its attribute names through defAttributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp sign clients record.
 */
public class SmtpSignClients extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "smtpSignConfigId",
    "client",
    "host"
  };

  /**
   * Holds only an id, not an object reference, so nothing here checks that a config with this id
   * exists.
   */
  private Long smtpSignConfigId;
  private String client;
  private String host;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy.
    return attributeNames;
  }

  public Long getSmtpSignConfigId()
  {
    return smtpSignConfigId;
  }

  public void setSmtpSignConfigId(Long smtpSignConfigId)
  {
    this.smtpSignConfigId = smtpSignConfigId;
  }

  public String getClient()
  {
    return client;
  }

  public void setClient(String client)
  {
    this.client = client;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }
}
