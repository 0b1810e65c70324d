/*
 * Holds one history entry as nullable fields with getters and setters over BusinessObject, and
 * names its attributes through the static list returned by defAttributes. Values pass through
 * unchanged, and no method derives one field from another.
 */
package welroren.workflow.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * An entry of a portfolio history: which action a signer took in which step, and when.
 */
public class WorkflowHistory extends BusinessObject
{
  /**
   * Same value as the other classes in this package; if instances are serialized, changing it
   * makes earlier serialized forms unreadable.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * Besides the declared fields, the list names createdDate, code and userId, which have no field
   * in this class; userId is written by setUserId into an inherited field.
   */
  private static final String[] attributeNames = {
    "actionType",
    "actionTypeId",
    "createdDate",
    "portfolioId",
    "signatureType",
    "signerName",
    "signerTypeId",
    "stepSignerId",
    "code",
    "orgId",
    "stepId",
    "userId",
    "userIdId",
    "username",
    "historyId",
    "statusId",
    "emailAddress",
    "portfolioName",
    "statusName",
    "stepHistoryId"
  };

  /**
   * actionType (Integer) and actionTypeId (Long) are two separate fields, and nothing here keeps
   * them consistent; setting one leaves the other as it was.
   */
  private Integer actionType;
  private Long actionTypeId;
  private Long portfolioId;
  /**
   * Any Integer, null included, is stored here with no range check.
   */
  private Integer signatureType;
  private String signerName;
  private Long signerTypeId;
  private Long stepSignerId;
  private Long orgId;
  private Long stepId;
  /**
   * userIdId is distinct from the inherited userId that setUserId writes; the two are set
   * independently.
   */
  private Long userIdId;
  private String username;
  private Long historyId;
  /**
   * statusId and statusName, like portfolioId and portfolioName, are stored independently, so
   * setting one of a pair leaves the other unchanged.
   */
  private Long statusId;
  private String emailAddress;
  private String portfolioName;
  private String statusName;
  private Long stepHistoryId;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy, so writes into it affect every instance.
    return attributeNames;
  }

  public Integer getActionType()
  {
    return actionType;
  }

  public void setActionType(Integer actionType)
  {
    this.actionType = actionType;
  }

  public Long getActionTypeId()
  {
    return actionTypeId;
  }

  public void setActionTypeId(Long actionTypeId)
  {
    this.actionTypeId = actionTypeId;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Integer getSignatureType()
  {
    return signatureType;
  }

  public void setSignatureType(Integer signatureType)
  {
    this.signatureType = signatureType;
  }

  public String getSignerName()
  {
    return signerName;
  }

  public void setSignerName(String signerName)
  {
    this.signerName = signerName;
  }

  public Long getSignerTypeId()
  {
    return signerTypeId;
  }

  public void setSignerTypeId(Long signerTypeId)
  {
    this.signerTypeId = signerTypeId;
  }

  public Long getStepSignerId()
  {
    return stepSignerId;
  }

  public void setStepSignerId(Long stepSignerId)
  {
    this.stepSignerId = stepSignerId;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getStepId()
  {
    return stepId;
  }

  public void setStepId(Long stepId)
  {
    this.stepId = stepId;
  }

  /**
   * Writes the inherited userId, not userIdId; this class declares no getter for it.
   */
  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public Long getHistoryId()
  {
    return historyId;
  }

  public void setHistoryId(Long historyId)
  {
    this.historyId = historyId;
  }

  public Long getStatusId()
  {
    return statusId;
  }

  public void setStatusId(Long statusId)
  {
    this.statusId = statusId;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }

  public String getPortfolioName()
  {
    return portfolioName;
  }

  public void setPortfolioName(String portfolioName)
  {
    this.portfolioName = portfolioName;
  }

  public String getStatusName()
  {
    return statusName;
  }

  public void setStatusName(String statusName)
  {
    this.statusName = statusName;
  }

  public Long getStepHistoryId()
  {
    return stepHistoryId;
  }

  public void setStepHistoryId(Long stepHistoryId)
  {
    this.stepHistoryId = stepHistoryId;
  }
}
