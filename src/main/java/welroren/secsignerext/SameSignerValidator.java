package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Request-scoped component. The injected connection and session belong to the current request, so
 * instances must not be shared across requests.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SameSignerValidator {

    @Injected
    private Connection connection;

    @Injected
    private SessionContext user;

    @Injected
    private WorkflowConfigService stepAccess;

    @Injected
    private WorkflowPortfolioStepService signerService;

    @Injected
    private PortfolioLookup portfolioService;

    /**
     * Checks for each step in the given list if its signers were already used in another step
     * for the same next step action. Only steps for which the same signer is forbidden are checked.
     * <p>
     * To check the steps of one portfolio, use the method {@link #validateSameSignerForStep(Long, Long, Long)}.
     *
     * @param portfolioId
     *            Workflow portfolio ID.
     * @param steps
     *            List of all workflow portfolio steps which belong to the portfolio.
     * @param documents
     *            List of all workflow portfolio documents which belong to the portfolio.
     * @param orgId
     *            The organization ID used for the check.
     *
     * @throws SQLException
     *             In case of a database error.
     * @throws RestException
     *             If a signer was assigned twice, or in case of an error.
     * @throws ServiceException
     *             In case of an error.
     */
    public void validateSignersNotReused(final Long portfolioId, final List<WorkflPfStep> steps,
            final List<WorkflDocument> documents,
            final Long orgId)
            throws SQLException, RestException, ServiceException {

        // Only check for same signer usage if the organization forbids it.
        if (!stepAccess.hasForbidSameSignerFlag(orgId)) {
            // Without the organization flag, no step is loaded or checked, even when a step itself
            // forbids the same signer.
            return;
        }

        final WorkflPortfolio portfolio = portfolioService.getPortfolio(orgId, portfolioId, user);

        // These maps contain the first step in which a user or external signer was found.
        final Map<Long, WorkflPfStep> stepsForSignerIds = new HashMap<>();
        final Map<String, WorkflPfStep> stepsForSignerNames = new HashMap<>();
        final WorkflowActionDao stepDao = DaoFactory.getDao(WorkflowActionDao.class);

        // Each signer is remembered with the first step it appears in. A signer that reappears is
        // always compared against that first step, never against a later one. Example: user 12 in
        // steps A, B and C has B and C each checked against A.
        for (final WorkflPfStep currentStep : steps) {
            // The next step ID must not be null. It is unboxed with intValue() for the
            // forbidden-signer lookup and for the error message.
            final Long currentNextStepId = this.signerService.getNextStepId(currentStep.getId());

            if (!(this.stepAccess.isSameSignerForbidden(orgId, currentNextStepId.intValue()))) {
                // The same signer is not forbidden for this step. No further checks are needed.
                continue;
            }

            for (final WflPfStepSigner currentSigner : this.signerService.findSignersByStep(currentStep.getId(),
                    portfolioId)) {
                final SignerType2 currentSignerType = new SignerType2(currentSigner.getSignerType().intValue());
                WorkflPfStep previousStep = null;

                if (currentSigner.getUserId() != null) {
                    // User signer
                    if (stepsForSignerIds.get(currentSigner.getUserId()) != null) {
                        previousStep = stepsForSignerIds.get(currentSigner.getUserId());
                        // The same signer within the same step is skipped if the signer's group flag is set.
                        if (ObjectUtils.isTrue(currentSigner.getGroupSigner()) &&
                                ObjectUtils.isEqual((Object) previousStep.getId(),
                                        (Object) currentStep.getId())) {
                            // A repeated group signer is allowed only inside the step where it was
                            // first seen. The same signer in a different step still goes on to the
                            // action check.
                            continue;
                        }
                    } else {
                        // On the first sighting, previousStep stays null, so nothing is checked
                        // for this signer yet.
                        stepsForSignerIds.put(currentSigner.getUserId(), currentStep);
                    }
                } else if (currentSignerType.isExternal()) {
                    // External signer
                    if (stepsForSignerNames.get(currentSigner.getSignerName()) != null) {
                        previousStep = stepsForSignerNames.get(currentSigner.getSignerName());
                        // The same signer within the same step is skipped if the signer's group flag is set.
                        if (ObjectUtils.isTrue(currentSigner.getGroupSigner()) &&
                                ObjectUtils.isEqual((Object) previousStep.getId(),
                                        (Object) currentStep.getId())) {
                            continue;
                        }
                    } else {
                        stepsForSignerNames.put(currentSigner.getSignerName(), currentStep);
                    }
                }

                // If we found a previous step, then check if on that step
                // the signer must sign for the same action.
                if (previousStep != null) {
                    final Long previousNextStepId = stepDao.getActionTypeId(previousStep.getId(),
                            this.connection);
                    if (currentNextStepId.equals(previousNextStepId)) {
                        final Collection<?> previousSignerList = this.signerService.mergeStepSigners(portfolio,
                                documents, currentStep, previousStep);
                        // Equal next step IDs alone do not throw. The error is raised only when
                        // mergeStepSigners returns a non-empty collection.
                        if (CollectionUtils.isNotEmpty(previousSignerList)) {
                            // Status 400 marks the reuse as a client error. The first conflict
                            // found ends the whole check.
                            throw new RestException("The "
                                    + (currentSignerType.isExternal() ? "external signer" : "user")
                                    + " '" + currentSigner.getSignerName()
                                    + "' for action '" + WorkflActionTypeDao.getActionTypeName(currentNextStepId.intValue())
                                    + "' was assigned as a signer for '"
                                    + WorkflActionTypeDao.getActionTypeName(previousNextStepId.intValue())
                                    + "' in another step. This is not allowed according the workflow config.",
                                    400);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads all documents and steps of the given portfolio and checks that no signer was assigned
     * more than once for the same action.
     *
     * @param portfolioId
     *            Workflow portfolio ID.
     * @param stepId
     *            Step ID which must belong to the portfolio.
     * @param orgId
     *            The organization ID used for the check.
     *
     * @see #validateSignersNotReused(Long, java.util.List, java.util.List, Long)
     *
     * @throws RestException
     *             If the portfolio has no steps, the step does not belong to the portfolio,
     *             or a signer was assigned twice.
     */
    public void validateSameSignerForStep(final Long portfolioId, final Long stepId, final Long orgId)
            throws SQLException, RestException, ServiceException {

        // Only check for same signer usage if the organization forbids it.
        if (!stepAccess.hasForbidSameSignerFlag(orgId)) {
            return;
        }

        // Get all documents from the portfolio.
        final List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentMapper.class)
                .findByPortfolioId(portfolioId,
                        false, this.connection);

        // Get all steps of the portfolio.
        final List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepMapper.class).getSteps(portfolioId, this.connection);
        // An empty step list is treated as a server-side inconsistency (500), not as "nothing to
        // check".
        if (steps.isEmpty()) {
            throw new RestException("Cannot check portfolio step list for same signer."
                    + " The portfolio with ID '" + portfolioId + "'"
                    + " does not have any workflow portfolio steps.", 500);
        }

        // Check if the given step exists in the list of steps.
        if (!(steps.stream().anyMatch(step -> step.getId().equals(stepId)))) {
            throw new RestException("Cannot check portfolio step list for same signer."
                    + " The portfolio step with ID '" + stepId + "'"
                    + " does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
        }

        // steps keeps the order returned by getSteps. That order decides which step counts as the
        // first occurrence of a signer.
        this.validateSignersNotReused(portfolioId, steps, documents, orgId);
    }

}
