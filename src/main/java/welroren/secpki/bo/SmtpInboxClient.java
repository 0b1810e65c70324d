/*
 * Holds a configId and a client string as a BusinessObject and reports both names through
 * defAttributes. The accessors store and return values as given.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp inbox client record.
 */
public class SmtpInboxClient extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "configId",
    "client"
  };

  private Long configId;
  private String client;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, not a copy.
    return attributeNames;
  }

  public Long getConfigId()
  {
    return configId;
  }

  public void setConfigId(Long configId)
  {
    this.configId = configId;
  }

  public String getClient()
  {
    return client;
  }

  public void setClient(String client)
  {
    this.client = client;
  }
}
