package welroren.secsignerext;

import welroren.forms.bo.FormWorkflowStep;

/**
 * DAO for FormWorkflowStep, the forms a template step asks for. Every operation comes from BaseDao.
 */
public class FormWorkflowStepDao extends BaseDao<FormWorkflowStep> {

	public FormWorkflowStepDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/** A new, empty form-to-template-step link. */
	public static FormWorkflowStep createFormWorkflowStep() {
		return new FormWorkflowStep();
	}

	@Override
	protected FormWorkflowStep newEntity() {
		return createFormWorkflowStep();
	}

}
