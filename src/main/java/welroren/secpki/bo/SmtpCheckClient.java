/*
 * Links a client name and a host to a check configuration; it carries both smtpCheckConfigId and
 * configId as separate Long fields, each with its own accessors and attribute name, and nothing
 * here keeps the two equal.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp check client record.
 */
public class SmtpCheckClient extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Four names, one per field and in field order.
   */
  private static final String[] attributeNames = {
    "smtpCheckConfigId",
    "client",
    "configId",
    "host"
  };

  private Long smtpCheckConfigId;
  private String client;
  /**
   * Independent of smtpCheckConfigId; setting one leaves the other unchanged.
   */
  private Long configId;
  private String host;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getSmtpCheckConfigId()
  {
    return smtpCheckConfigId;
  }

  public void setSmtpCheckConfigId(Long smtpCheckConfigId)
  {
    this.smtpCheckConfigId = smtpCheckConfigId;
  }

  public String getClient()
  {
    return client;
  }

  public void setClient(String client)
  {
    this.client = client;
  }

  public Long getConfigId()
  {
    return configId;
  }

  public void setConfigId(Long configId)
  {
    this.configId = configId;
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
