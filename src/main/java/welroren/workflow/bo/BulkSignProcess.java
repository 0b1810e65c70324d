/*
 * Ties a block of signer data bytes to one portfolio id, with no other logic.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A bulk sign process record.
 */
public class BulkSignProcess extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "portfolioId",
    "signerData"
  };

  private Long portfolioId;
  private byte[] signerData;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  /**
   * The array is stored and returned by reference, so a caller that writes into it changes this
   * record.
   */
  public byte[] getSignerData()
  {
    return signerData;
  }

  public void setSignerData(byte[] signerData)
  {
    this.signerData = signerData;
  }
}
