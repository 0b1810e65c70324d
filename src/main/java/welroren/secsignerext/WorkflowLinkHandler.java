/*
 * Declares setters that configure a workflow link query by template, step, portfolio, org, user
 * and group ids, plus adders for NOT and OR patterns, subqueries and selected attributes. The two
 * pattern adders may throw ContactDirectoryEntryException.
 */
package welroren.secsignerext;

public interface WorkflowLinkHandler {
	void setTemplateId(Long wftId);
	void setStepId(Long stepId);
	void setPortfolioId(Long pfId);
	void setOrgId(Long orgId);
	void setUserId(Long userId);
	void addNotPattern(BusinessObject bo) throws ContactDirectoryEntryException;
	void addOrPattern(BusinessObject bo) throws ContactDirectoryEntryException;
	void addSubquery(BusinessObject bo);
	void addSelectAttribute(String str);
	void setUserGroupId(Long userGroupId);
	void setContactDirGroupId(Long contactDirGroupId);
	void setGenericUserGroupId(Long genericUserGroupId);
	void setUserIdId(Long userIdId);
	void setSelectPattern(BusinessObject pattern);
	void setTableName(String tableName);
}
