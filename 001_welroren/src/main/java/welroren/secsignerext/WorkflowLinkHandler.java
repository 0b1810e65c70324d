package welroren.secsignerext;

/**
 * Setters for the IDs a workflow link refers to, plus query building parts.
 */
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
}
