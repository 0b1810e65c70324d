/*
 * Pairs a mail type string with a pattern string for one portfolio id; accessors store and return
 * values as given, and defAttributes lists the three attribute names in field order.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workfl pf mail pattrn record.
 */
public class WorkflPfMailPattrn extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * One static array for all instances.
   */
  private static final String[] attributeNames = {
    "mailType",
    "pattern",
    "portfolioId"
  };

  private String mailType;
  private String pattern;
  private Long portfolioId;

  /**
   * Returns the array itself, so callers must not modify it.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getMailType()
  {
    return mailType;
  }

  public void setMailType(String mailType)
  {
    this.mailType = mailType;
  }

  public String getPattern()
  {
    return pattern;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }
}
