/*
 * Holds one message record as plain data: the message body text, a message id, and the portfolio
 * and step ids it belongs to. Accessors pass values through with no checks, and defAttributes
 * exposes the attribute names.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A workfl pf message record.
 */
public class WorkflPfMessage extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Six names in alphabetical order; the array is static and shared by all instances.
   */
  private static final String[] attributeNames = {
    "createdDate",
    "messageBody",
    "messageId",
    "modifiedDate",
    "portfolioId",
    "stepId"
  };

  private String messageBody;
  private Long messageId;
  private Long portfolioId;
  private Long stepId;

  /**
   * Returns the shared array itself; callers must treat it as read-only.
   */
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getMessageBody()
  {
    return messageBody;
  }

  public void setMessageBody(String messageBody)
  {
    this.messageBody = messageBody;
  }

  public Long getMessageId()
  {
    return messageId;
  }

  public void setMessageId(Long messageId)
  {
    this.messageId = messageId;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }
}
