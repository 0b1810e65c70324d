/*
 * Loads FormInstance rows through BaseDao, which gets blank entities from newEntity.
 * findByPortfolioId nests three query patterns (a portfolio's steps, step-to-instance links,
 * instances), so that one findMatching call walks from a portfolio to its form instances.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WorkflPfStep;

/**
 * DAO for FormInstance, the filled-in copies of forms.
 */
public class FormInstanceService extends BaseDao<FormInstance> {

	public FormInstanceService(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormInstance newEntity() {
		return new FormInstance();
	}

	public FormInstance findFormInstance(Long formInstanceId, Connection connection) throws SQLException {
		// A null id returns null without a lookup.
		return formInstanceId == null ? null : findById(formInstanceId, connection);
	}

	/**
	 * The form instances linked to the steps of a portfolio, through FormWorkflPfStep.
	 */
	public List<FormInstance> findByPortfolioId(Long portfolioId, Connection connection)
			throws SQLException, DatabaseException {
		WorkflPfStep steps = new WorkflPfStep();
		// Only the portfolio id is set, so every step of that portfolio matches.
		steps.setWorkflPortfolioId(portfolioId);
		steps.setSelectAttributes(new String[] { "workflPfStepId" });
		FormWorkflPfStep links = new FormWorkflPfStep();
		links.addCondition("workflPfStepId", 12, steps);
		links.setSelectAttributes(new String[] { "formInstanceId" });
		FormInstance pattern = new FormInstance();
		// Each inner pattern selects just the id column that the outer condition reads.
		pattern.addCondition("formInstanceId", 12, links);
		return findMatching(pattern, connection);
	}
}
