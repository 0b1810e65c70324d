/*
 * Records a change to a signer of a workflow portfolio step: the signer entry and step, the signer
 * type, the signer name, the portfolio, a user group or generic user group, an active flag, a
 * reference id and who made the change. Only ten of the attributes listed have fields declared in
 * this class. There is no validate override, so nothing is checked here. Each field has either a
 * setter or a getter in this class, never both.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Business object representing changes made to the signers of a workflow portfolio step
 * 
 */
public class WflPfSgnrChange extends BusinessObject {
	private static final long serialVersionUID = 20211019001L;
	
	/**
	 * Twenty-five names, which defAttributes returns unchanged.
	 */
	private static final String[] attributeNames = { "wflPfStepSignerId", "workflPfStepId", "workflSignerTypeId",
		"wrkflSgnrPatternId", "portfolioId", "signerName", "signerFirstName", "signerLastName", "signerTitle",
		"userGroupId", "genericUserGroupId", "extUserGroup", "userIdId", "extUserName", "emailAddress",
		"mobilePhoneNr", "isSubstitute", "isExtern", "isDelegate", "isPlaceholder", "active", "contactEmailAddr",
		"wflPfSgnrChgRefId", "dateChanged", "changedBy" };
	
	private Long wflPfStepSignerId;
	private Long workflPfStepId;
	private Long workflSignerTypeId;
	private String signerName;
	private Long portfolioId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Boolean active;
	private Long wflPfSgnrChgRefId;
	/**
	 * Stored as a Long id, not a name.
	 */
	private Long changedBy;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflSignerTypeId() {
		return workflSignerTypeId;
	}

	public String getSignerName() {
		return signerName;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setWflPfSgnrChgRefId(Long wflPfSgnrChgRefId) {
		this.wflPfSgnrChgRefId = wflPfSgnrChgRefId;
	}

	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

}
