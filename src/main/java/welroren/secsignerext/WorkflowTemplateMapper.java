/*
 * Manages workflow template rows: lookup by name, id or permalink, soft and hard deletion,
 * building an unsaved template with default permissions, and checks over a template's permalink
 * signer steps. Queries are built by example on WorkflowTemplate and run through BaseDao on the
 * caller's connection. Hard deletion walks the dependent tables through other DAOs, including
 * WorkflowStepDao for the steps, before it removes the template row. The permalink checks combine
 * placeholder signer rows, the ordered steps from WorkflowStepDao and action type ids from
 * WorkflowActionDao.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

public class WorkflowTemplateMapper extends BaseDao<WorkflowTemplate> {

	public WorkflowTemplateMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WorkflowTemplate newEntity() {
		return new WorkflowTemplate();
	}

	/**
	 * Passing a null isEnabled leaves the deleted flag out of the query, so both active and
	 * deleted templates match.
	 */
	public List<WorkflowTemplate> findByName(String name, Long orgId, Connection conn) throws SQLException {
		return findByNameAndActive(name, null, orgId, conn);
	}

	public List<WorkflowTemplate> findByNameAndActive(String name, Boolean isEnabled, Long orgId, Connection conn) throws SQLException {
		Objects.requireNonNull(orgId, "Cannot get workflow template list by name. OrgId is null.");
		WorkflowTemplate wt = new WorkflowTemplate();
		wt.setOrgId(orgId);
		wt.setShortName(name);
		// The deleted flag is the inverse of isEnabled: true finds rows with deleted false, and
		// false finds deleted rows.
		if (isEnabled != null) {
			wt.setDeleted(!isEnabled);
		}
		return findMatching(wt, conn);
	}

	public WorkflowTemplate getById(Long workflowTemplateId, Connection conn) throws SQLException, ServiceException {
		return findById(workflowTemplateId, conn);
	}

	/**
	 * Soft-deletes a template: the row stays but is marked deleted, renamed and stamped. The where
	 * clause includes orgId, so a template of another org matches nothing, changes stays 0 and the
	 * call only logs.
	 */
	public void setDeleted(Long workflowTemplateId, Long currentUserId, Long orgId, Connection conn) throws ServiceException, SQLException {
		Objects.requireNonNull(workflowTemplateId, "Cannot set workflow template as deleted. Given workflow template id is null.");
		Objects.requireNonNull(orgId, "Cannot set workflow as deleted. Given org id is null.");

		// Get template with given ID from DB
		WorkflowTemplate workflowTemplate = findById(workflowTemplateId, conn);

		// Build where clause for WorkflowTemplate with provided templateId
		WorkflowTemplate whereClause = new WorkflowTemplate();
		whereClause.setId(workflowTemplateId);
		whereClause.setOrgId(orgId);

		// Build update pattern
		WorkflowTemplate updatePattern = new WorkflowTemplate();
		updatePattern.setDeleted(true);
		// Prefixing the name with the current milliseconds means findByName with the old name no
		// longer finds this row, and repeated deletions of same-named templates stay distinct,
		// e.g. deleted@<millis>@Invoice.
		updatePattern.setShortName("deleted@" + System.currentTimeMillis() + "@" + workflowTemplate.getShortName());
		updatePattern.setBatchId(currentUserId);
		updatePattern.setModifiedDate(new Date());

		long changes;
		try {
			changes = updateMatching(updatePattern, whereClause, conn);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot set workflow template as deleted: " + e.getMessage(), e);
		}

		// Check if only one workflow has been deleted.
		if (changes > 1) {
			throw new ServiceException(
					"Set " + changes + " workflow templates as deleted with ID '" + workflowTemplateId +
							"'. Only 1 workflow should have existed with that ID."
			);
		}
		Logger.logSevere("Set " + changes + " workflow template (s) as deleted.");
	}

	/**
	 * Hard-deletes a template together with everything that hangs off it, children first, and
	 * removes the template row last.
	 */
	public void deleteTemplate(@NotNull final Long wftId, final Connection conn) throws ServiceException, SQLException {
		Objects.requireNonNull(wftId, "Cannot delete workflow template. Given workflow template ID is null.");

		// administrators
		new WorkflAdminDao(requestContext, daoConfig).deleteByTemplateId(wftId, conn);
		// managers
		new WorkflowManagerDao(requestContext, daoConfig).deleteByTemplateId(wftId, conn);
		// audits
		new WorkflAccessDao(requestContext, daoConfig).deleteByTemplateId(wftId, conn);
		// closures
		new WorkflowClosureRepository(requestContext, daoConfig).deleteByTemplateId(wftId, conn);
		// docs
		new WorkflDocTmpltMapper(requestContext, daoConfig).deleteByTemplateId(wftId, conn);
		// steps and its dependencies
		new WorkflowStepDao(requestContext, daoConfig).deleteByTemplateId(wftId, conn);

		// The template is read after its children are gone but before the permalink cleanup, which
		// needs its permalinkConfId; templates built by createTemplate carry 0 there.
		WorkflowTemplate wft = getById(wftId, conn);

		// ACL
		new WorkflowObserverDao(requestContext, daoConfig).deleteObserversByTemplate(wftId, conn);
		final Long permalinkConfId = wft.getPermalinkConfId();
		// The configuration items are deleted before the configuration they belong to.
		new PermalinkConfItemDao(requestContext, daoConfig).deleteByPermalinkConfId(permalinkConfId, conn);
		new PermalinkConfDao(requestContext, daoConfig).deleteByPermalinkConfId(permalinkConfId, conn);

		// workflow template
		WorkflowTemplate query = new WorkflowTemplate();
		query.setId(wftId);
		long deleted = delete(query, conn);
		Logger.logSevere("Deleted " + deleted + " workflow(s).");
	}

	/**
	 * Hard-deletes every template of the org one at a time through deleteTemplate and returns how
	 * many it processed; four matching templates return 4, and none returns 0.
	 */
	public long deleteByOrgId(@NotNull Long orgId, Connection conn) throws ServiceException, SQLException {
		long deleted = 0;
		WorkflowTemplate query = new WorkflowTemplate();
		query.setOrgId(orgId);
		List<welroren.workflow.bo.WorkflowTemplate> workbooks = findMatching(query, conn);
		for (welroren.workflow.bo.WorkflowTemplate workbook : workbooks) {
			deleteTemplate(workbook.getId(), conn);
			deleted++;
		}
		return deleted;
	}

	/**
	 * Builds a template in memory only; nothing is written. Signing, download, delegation and
	 * audit are allowed; editing, reject and revoke are not. The template is not deleted,
	 * permalinkConfId is 0, and the creator's user id goes into refId.
	 */
	public static WorkflowTemplate createTemplate(@NotNull Long userId, @NotNull Long orgId) {
		Objects.requireNonNull(userId, "Cannot create a new workflow. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot create a new workflow. OrgId is null.");
		WorkflowTemplate template = new welroren.workflow.bo.WorkflowTemplate();
		template.setOrgId(orgId);
		template.setPermalinkConfId(0L);
		template.setRefId(userId);
		template.setCreatedDate(new Date());
		template.setDeleted(false);
		template.setAllowEditing(false);
		template.setAllowSigning(true);
		template.setAllowDownload(true);
		template.setAllowDelegation(true);
		template.setAllowAudit(true);
		template.setAllowReject(false);
		template.setAllowRevoke(false);
		return template;
	}

	/**
	 * True only when both arguments are non-null and id equals the template's refId, the field
	 * createTemplate fills with the creator's user id.
	 */
	public static boolean hasId(Long id, WorkflowTemplate template) {
		return template != null && id != null && id.equals(template.getRefId());
	}

	/**
	 * @param permalinkName Permalink name
	 */
	public WorkflowTemplate findByPermalink(String permalinkName, Connection conn) throws RestException {
		// PermalinkConf rows carrying this permalink name form a subquery that is used as a
		// condition on the template's permalinkConfId. Exactly one template is returned; zero or
		// several throw, and every SQL, database or REST error, including those two, is rethrown
		// with the permalink name in its message.
		Objects.requireNonNull(permalinkName, "Permalink name is missing");
		try {
			PermalinkConf permalinkQuery = new PermalinkConf();

			permalinkQuery.setPermalink(permalinkName);
			permalinkQuery.addSelectAttribute("PermalinkConf");

			PermalinkConf pc = new PermalinkConf();
			pc.setId(1L);
			permalinkQuery.addSubquery(pc);

			WorkflowTemplate query = new WorkflowTemplate();
			query.addCondition("permalinkConfId", 12, permalinkQuery);

			List<WorkflowTemplate> workflowTemplates = findMatching(query, conn);

			if (workflowTemplates.size() > 1) {
				throw new RestException("Received more than one template: " + workflowTemplates.size());

			} else if (workflowTemplates.isEmpty()) {
				throw new RestException("Couldn't find a template");
			}
			return workflowTemplates.get(0);

		} catch (SQLException | RestException | DatabaseException e) {
			String msg = "Error while fetching template via permalink '" + permalinkName + "'. Reason: " + e.getLocalizedMessage();
			throw new RestException(msg, e);
		}
	}

	/**
	 * Whether a permalink signer of the template must give a phone number: true when the action of
	 * a step with a PERMALINK_PLACEHOLDER signer has SMS access (3) or SMS signature approval (3).
	 */
	public boolean isPhoneNumberRequired(Long wftId, Connection conn) throws ServiceException, SQLException {
		// The placeholder signers' step ids go into a set. Steps are then tested in workflowIndex
		// order, and the method returns at the first qualifying step.
		Set<Long> permalinkStepIds = new WorkflStepSignerDao(requestContext, daoConfig)
				.listByStepAndSigner(wftId, (long) SignerType.PERMALINK_PLACEHOLDER.getTypeCode(), conn)
				.stream().map(WorkflStepSigner::getWorkflowStepId).collect(Collectors.toSet());
		WorkflowActionDao wfAcDao = new WorkflowActionDao(requestContext, daoConfig);
		for (WorkflowStep ws : new WorkflowStepDao(requestContext, daoConfig).getStepsByTemplateId(wftId, conn)) {
			// Both lookups use the step's workflowActionId; the approval lookup runs only when the
			// access types lack 3.
			if (permalinkStepIds.contains(ws.getId())
					&& (wfAcDao.getAccessTypeIds(ws.getWorkflowActionId(), conn).contains(3L)
					|| wfAcDao.getSignApprovalTypeIds(ws.getWorkflowActionId(), conn).contains(3L))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps only the template's steps that have a permalink placeholder signer and checks them in
	 * workflowIndex order. It returns at the first match, and returns false when no such step
	 * exists.
	 */
	public boolean hasRejectedStep(Long wftId, Connection conn) throws ServiceException, SQLException {
		WorkflowStepDao wsDao = new WorkflowStepDao(requestContext, daoConfig);

		Set<Long> permalinkSigningStepIds = new WorkflStepSignerDao(requestContext, daoConfig)
				.listByStepAndSigner(wftId, (long) SignerType.PERMALINK_PLACEHOLDER.getTypeCode(), conn)
				.stream().map(WorkflStepSigner::getWorkflowStepId).collect(Collectors.toSet());

		WorkflowActionDao wfAcDao = new WorkflowActionDao(requestContext, daoConfig);

		List<WorkflowStep> filtered = wsDao.getStepsByTemplateId(wftId, conn).stream()
				.filter(it -> permalinkSigningStepIds.contains(it.getId()))
				.collect(Collectors.toList());

		// looks for action type code 3 among the step's actions and alternate actions
		for (WorkflowStep ws : filtered) {
			// These lookups pass the step id itself, not the step's workflowActionId.
			if (wfAcDao.getActionTypes(ws.getId(), conn).stream().anyMatch(t -> t.intValue() == 3)) {
				return true;
			}
			if (wfAcDao.getAlternateActionTypes(ws.getId(), conn).stream().anyMatch(t -> t.intValue() == 3)) {
				return true;
			}
		}
		return false;
	}
}
