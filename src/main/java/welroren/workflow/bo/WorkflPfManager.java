/*
 * Holds one manager entry of a portfolio as plain data, naming the manager through several id
 * fields: a contact directory group, a generic user group, a user group and a user, plus two
 * portfolio ids. It extends BusinessObject and implements ManagerObserverBase, the same pair of
 * types as WorkflPfObserver, so code written against ManagerObserverBase can take either kind of
 * entry. Accessors pass values through unchanged with no checks.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ManagerObserverBase;

/**
 * A manager of a portfolio: a user, group or directory group.
 */
public class WorkflPfManager extends BusinessObject implements ManagerObserverBase
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Seven attribute names; six match fields declared here, while userId is stored by setUserId
   * into a field declared outside this class.
   */
  private static final String[] attributeNames = {
    "portfolioId",
    "contactDirGroupId",
    "genericUserGroupId",
    "userGroupId",
    "userId",
    "userIdId",
    "workflPortfolioId"
  };

  private Long portfolioId;
  private Long contactDirGroupId;
  private Long genericUserGroupId;
  private Long userGroupId;
  private Long userIdId;
  private Long workflPortfolioId;

  /**
   * Returns the shared static array, not a copy.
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

  public Long getContactDirGroupId()
  {
    return contactDirGroupId;
  }

  public void setContactDirGroupId(Long contactDirGroupId)
  {
    this.contactDirGroupId = contactDirGroupId;
  }

  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId)
  {
    this.genericUserGroupId = genericUserGroupId;
  }

  public Long getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    this.userGroupId = userGroupId;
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
}
