/*
 * Holds one observer entry of a portfolio as plain data, identifying the observer through several
 * id fields: a user, a user group, a generic user group and a contact directory group, plus two
 * portfolio ids. Like WorkflPfManager it extends BusinessObject and implements
 * ManagerObserverBase, so code written against that shared type can take either entry. Accessors
 * pass values through unchanged.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ManagerObserverBase;

/**
 * An observer of a portfolio.
 */
public class WorkflPfObserver extends BusinessObject implements ManagerObserverBase
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Seven names; the order differs from WorkflPfManager, which lists the group ids before the user
   * ids.
   */
  private static final String[] attributeNames = {
    "portfolioId",
    "userId",
    "userIdId",
    "workflPortfolioId",
    "userGroupId",
    "genericUserGroupId",
    "contactDirGroupId"
  };

  private Long portfolioId;
  private Long userIdId;
  private Long workflPortfolioId;
  private Long userGroupId;
  private Long genericUserGroupId;
  private Long contactDirGroupId;

  /**
   * Returns the static array shared by all instances, not a copy.
   */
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
   * Writes userId, a field declared outside this class, not one of the fields above.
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

  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }

  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    this.userGroupId = userGroupId;
  }

  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId)
  {
    this.genericUserGroupId = genericUserGroupId;
  }

  public Long getContactDirGroupId()
  {
    return contactDirGroupId;
  }

  public void setContactDirGroupId(Long contactDirGroupId)
  {
    this.contactDirGroupId = contactDirGroupId;
  }
}
