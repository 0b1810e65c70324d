/*
 * Holds the persisted attributes of one WrkflPfSgnrRmdr record: a count, a date and a due date, an
 * interval in days, and the step and portfolio ids it is tied to.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A wrkfl pf sgnr rmdr record.
 */
public class WrkflPfSgnrRmdr extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "count",
    "date",
    "dueDate",
    "intervalDays",
    "stepId",
    "portfolioId"
  };

  /**
   * The boxed Integer and Long fields read back as null until set, so count and intervalDays must
   * be null-checked before any arithmetic.
   */
  private Integer count;
  private Date date;
  private Date dueDate;
  private Integer intervalDays;
  private Long stepId;
  private Long portfolioId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Integer getCount()
  {
    return count;
  }

  public void setCount(Integer count)
  {
    this.count = count;
  }

  public Date getDate()
  {
    return date;
  }

  public void setDate(Date date)
  {
    this.date = date;
  }

  public Date getDueDate()
  {
    return dueDate;
  }

  /**
   * Both date setters keep the caller's mutable Date object itself, not a copy.
   */
  public void setDueDate(Date dueDate)
  {
    this.dueDate = dueDate;
  }

  public Integer getIntervalDays()
  {
    return intervalDays;
  }

  public void setIntervalDays(Integer intervalDays)
  {
    this.intervalDays = intervalDays;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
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
