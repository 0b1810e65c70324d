/*
 * Reads and deletes workflow step rows through BaseDao's query-by-example methods, where a fresh
 * WorkflowStep with only some fields set serves as the filter. Deleting steps, by template or by
 * id, first removes each step's rows in five dependent tables, then the step rows, then the step's
 * workflow actions via WorkflowActionMapper. Every call runs on the caller's connection, so the
 * caller controls the transaction. The lookups return a template's steps ordered by workflowIndex,
 * or the single step with index 0.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowUpldDoc;

public class WorkflowStepDao extends BaseDao<WorkflowStep> {

	public WorkflowStepDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WorkflowStep newEntity() {
		return new WorkflowStep();
	}

	/**
	 * Deletes all steps of a template. Step ids are collected before anything is deleted, because
	 * once the step rows are gone they can no longer be found by template id; null ids are
	 * dropped. A template with no steps only logs and returns, while a null template id throws.
	 */
	public void deleteByTemplateId(Long templateId, Connection conn) throws ServiceException, SQLException {
		if (templateId == null) {
			throw new ServiceException("Cannot delete entries from WorkflowStep. Workflow template ID is null.");
		}
		WorkflowStep query = new WorkflowStep();
		query.setTemplateId(templateId);
		List<WorkflowStep> steps = findMatching(query, conn);
		if (steps.isEmpty()) {
			Logger.logSevere("Did not find any workflow step for workflow template with ID '" + templateId + "'.");
			return;
		}

		List<Long> stepIds = steps.stream().map(WorkflowStep::getId).filter(Objects::nonNull).collect(Collectors.toList());
		deleteStepDependencies(stepIds, conn);
		WorkflowStep deleteQuery = new WorkflowStep();
		deleteQuery.setTemplateId(templateId);
		// Step rows go only after their dependent rows, the same child-before-parent order that
		// deleteById uses.
		long deleted = deleteMatching(deleteQuery, conn);
		Logger.logSevere("Deleted " + deleted + " entries from WorkflowStep in workflow with ID " + templateId);

		// Workflow actions are removed per step id, last of all; three steps mean three
		// deleteByStepId calls.
		WorkflowActionMapper wadao = new WorkflowActionMapper(requestContext, daoConfig);
		for (Long stepId : stepIds) {
			wadao.deleteByStepId(stepId, conn);
		}
	}

	/**
	 * Deletes the step with the specified id together with its dependent entries.
	 *
	 * @param workflowStepId : id of step to be deleted
	 * @param conn           : connection to database
	 */
	public void deleteById(Long workflowStepId, Connection conn) throws ServiceException, SQLException {
		if (workflowStepId == null) {
			throw new ServiceException("Cannot delete workflow step. Workflow step id is null.");
		}

		// Delete dependencies, like signers
		WorkflowStep query = new WorkflowStep();
		query.setId(workflowStepId);
		// The step is loaded first, so an unknown id returns without touching any table.
		WorkflowStep wfStep = CollectionUtils.getFirst(findMatching(query, conn));
		if (wfStep == null) {
			return;
		}
		deleteStepDependencies(CollectionUtils.asList(workflowStepId), conn);

		// Delete WorkflowStep
		long deleted = delete(query, conn);
		if (deleted != 1) {
			throw new ServiceException(
					"Cannot delete workflow step with id " + workflowStepId + " because that would delete " +
							deleted + " objects instead of 1."
			);
		}

		// The id comes from the loaded row, which was matched by the same id as the argument.
		Long stepId = wfStep.getId();
		new WorkflowActionMapper(requestContext, daoConfig).deleteByStepId(stepId, conn);
	}

	/**
	 * For each step id in turn, deletes its rows in WorkflDocAccess, WorkflStepSigner,
	 * WflDocSigAnnot, FormWorkflowStep and WorkflowUpldDoc, matching on workflowStepId and logging
	 * each count. The five DAOs are fetched once and reused for every id; an empty list deletes
	 * nothing.
	 */
	private final void deleteStepDependencies(List<Long> stepIds, Connection conn) throws ServiceException, SQLException {
		WorkflDocAccessDao docAccessDao = DaoFactory.getDaoWithContext(WorkflDocAccessDao.class, requestContext);
		WorkflStepSignerDao stepSignerDao = DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, requestContext);
		SigAnnotationRepository wflDocSigAnnotDao = DaoFactory.getDaoWithContext(SigAnnotationRepository.class, requestContext);
		FormWorkflowStepDao formWfStepDao = DaoFactory.getDaoWithContext(FormWorkflowStepDao.class, requestContext);
		WorkflowUpldDocDao upldDocDao = DaoFactory.getDaoWithContext(WorkflowUpldDocDao.class, requestContext);
		for (Long stepId : stepIds) {

			// WorkflDocAccess
			WorkflDocAccess wflDocAccess = new WorkflDocAccess();
			wflDocAccess.setWorkflowStepId(stepId);
			long deleted = docAccessDao.deleteMatching(wflDocAccess, conn);
			Logger.logSevere("Deleted " + deleted + " entries form WorkflDocAccess for workflow step " + stepId);

			// WorkflStepSigner
			WorkflStepSigner stepSigner = new WorkflStepSigner();
			stepSigner.setWorkflowStepId(stepId);
			deleted = stepSignerDao.deleteMatching(stepSigner, conn);
			Logger.logSevere("Deleted " + deleted + " entries form WorkflStepSigner for workflow step " + stepId);

			//WflDocSigAnnot
			WflDocSigAnnot wflDocSigAnnot = new WflDocSigAnnot();
			wflDocSigAnnot.setWorkflowStepId(stepId);
			deleted = wflDocSigAnnotDao.deleteMatching(wflDocSigAnnot, conn);
			Logger.logSevere("Deleted " + deleted + " entries form WorkflDocSigAnnot for workflow step " + stepId);

			// FormWorkflowStep
			FormWorkflowStep formWfStep = new FormWorkflowStep();
			formWfStep.setWorkflowStepId(stepId);
			deleted = formWfStepDao.deleteMatching(formWfStep, conn);
			Logger.logSevere("Deleted " + deleted + " entries form FormWorkflowStep for workflow step " + stepId);

			// WorkflowUpldDoc
			WorkflowUpldDoc upldDoc = new WorkflowUpldDoc();
			upldDoc.setWorkflowStepId(stepId);
			deleted = upldDocDao.deleteMatching(upldDoc, conn);
			Logger.logSevere("Deleted " + deleted + " entries form WorkflowUpldDoc for workflow step " + stepId);
		}
	}

	/**
	 * Returns the template's steps in ascending workflowIndex order, so the first element has the
	 * lowest index; a null template id throws.
	 */
	@NotNull
	public List<WorkflowStep> getStepsByTemplateId(final Long workflowTemplateId, final Connection conn) throws ServiceException, SQLException {
		if (workflowTemplateId == null) {
			throw new ServiceException("Cannot get entries from WorkflowStep. Workflow template ID is null.");
		}
		WorkflowStep ws = new WorkflowStep();
		ws.addOrderBy("workflowIndex ASC");
		ws.setTemplateId(workflowTemplateId);
		return findMatching(ws, conn);
	}

	/**
	 * Finds the step with workflowIndex 0 in the template and requires exactly one: either zero
	 * rows or two or more rows throw ServiceException.
	 */
	public WorkflowStep getFirstStep(final Long workflowTemplateId, final Connection conn) throws ServiceException, SQLException {
		WorkflowStep query = new WorkflowStep();
		query.setTemplateId(workflowTemplateId);
		query.setWorkflowIndex(0L);
		List<WorkflowStep> workflowSteps = findMatching(query, conn);
		if (workflowSteps.isEmpty()) {
			throw new ServiceException("Error while determining the first template step for workflow template id " +
					workflowTemplateId + ": no steps found");
		}
		if (workflowSteps.size() > 1) {
			throw new ServiceException("Error while determining the first template step for workflow template id " +
					workflowTemplateId + ": more than one step found");
		}
		return workflowSteps.get(0);
	}
}
