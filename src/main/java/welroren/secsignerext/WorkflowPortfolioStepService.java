/*
 * Declares step-level operations on workflow portfolios: finding or creating portfolio steps,
 * resolving signers and the current signer, checking user roles and access, and building report
 * and summary maps. Steps are addressed in several ways: by workflow step ID, portfolio step ID,
 * portfolio plus step ID, or step order. Most methods declare SQLException, ServiceException
 * and/or RestException, so callers must handle database, service and request-level failures
 * separately.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public interface WorkflowPortfolioStepService {

    /**
     * This takes a workflow (template) step ID, while getPortfolioStep combines it with a
     * portfolio ID.
     */
    WorkflowStep getWorkflowStep(@NotNull Long wflStepId) throws SQLException, RestException;

    WorkflPfStep getPortfolioStep(@NotNull Long wflPfId, @NotNull Long wflStepId)
            throws SQLException, RestException;

    /**
     * This is looked up by portfolio step ID, not by workflow step ID; unlike most lookups here,
     * it declares only RestException.
     */
    WorkflPfStep findPortfolioStep(@NotNull Long wflPfStepId) throws RestException;


    /**
     * The checkSignerFirst flag is the only difference from findPortfolioStep in the signature.
     */
    WorkflPfStep loadPortfolioStep(@NotNull Long wflPfStepId, boolean checkSignerFirst) throws RestException;


    /**
     * The five boolean flags are positional, in the order checkPerm, completeInfo, isOwner,
     * checkIfFinishable, currentSignerFirst, so callers must keep that order.
     */
    Map<String, Object> buildStepReport(WorkflPfStep step, WorkflPortfolio portfolio,
                                        boolean checkPerm, boolean completeInfo, boolean isOwner, boolean checkIfFinishable, boolean currentSignerFirst)
            throws RestException, SQLException, ServiceException;

    WorkflPfStep resolveStep(WorkflPortfolio portfolio, Long stepId, boolean checkPermission)
            throws SQLException, RestException, ServiceException;

    WflPfStepSigner getSignerForStep(WorkflPortfolio portfolio, WorkflPfStep step, Long userId)
            throws SQLException, ServiceException, RestException;

    boolean canActOnStep(WorkflPortfolio portfolio, Long userId, WorkflPfStep step)
            throws SQLException, ServiceException, RestException;

    /**
     * Whether the step is the one the user processes now in the portfolio (see resolveStep).
     */
    boolean isCurrentProcessStep(WorkflPortfolio portfolio, Long userId, WorkflPfStep step)
            throws SQLException, ServiceException, RestException;

    /**
     * This checks a role for a user without naming a portfolio, whereas hasSignerRoleInStep is
     * scoped by a portfolio ID.
     */
    boolean hasSignerRole(@NotNull String role, @NotNull Long userId) throws RestException;


    boolean hasSignerRoleInStep(@NotNull String role, @NotNull Long wflPfId, @NotNull Long userId) throws RestException;

    boolean checkPortfolioAccess(WorkflPortfolio wflPf, Long userId)
            throws ServiceException, SQLException, RestException;

    Map<String, Object> getStepSummary(WorkflPfStep currentStep, WorkflPortfolio portfolio)
            throws RestException, SQLException, ServiceException;

    boolean isStepFinished(WorkflPfStep step) throws ServiceException, SQLException;

    /**
     * Compared with getFirstSigner, this also takes the portfolio and a checkFinished flag.
     */
    WflPfStepSigner getCurrentSigner(WorkflPortfolio workflPf, WorkflPfStep step, boolean checkFinished)
            throws RestException, ServiceException, SQLException;

    WflPfStepSigner getFirstSigner(WorkflPfStep wflPfStep) throws SQLException, ServiceException;

    List<Map<String, Object>> getStepSignerInfos(WorkflPfStep pfStep, WorkflPortfolio portfolio)
            throws RestException, SQLException, ServiceException;

    List<WflPfStepSigner> getSignersForStep(WorkflPfStep step, Long ownerId) throws ServiceException, SQLException;

    /**
     * Returns a list of all document annotations of the current step indexed by document ID.
     */
    Map<Long, List<WflPfDocSigAnnot>> getDocAnnotationsByStep(WorkflPortfolio pf, WorkflPfStep step)
            throws SQLException;

    WorkflPfDocAccess getDocAccess(Long wflPfStepId, WorkflPfStep workflPfStep)
            throws RestException, SQLException;

    @NotNull
    List<WflPfStepSigner> findSignersByStep(Long templateId, Long stepId)
            throws ServiceException, SQLException;

    /**
     * The fromStep and untilStep arguments bound the range of steps whose signers are merged into
     * the given documents.
     */
    List<? extends SignDocument> mergeStepSigners(WorkflPortfolio portfolio, List<? extends SignDocument> documents,
                                                  WorkflPfStep fromStep, WorkflPfStep untilStep)
            throws SQLException, ServiceException;

    /**
     * This is keyed by template ID, whereas getPortfolioSteps takes an ID and returns whole
     * portfolio steps.
     */
    List<Long> getStepIds(@NotNull Long wflTemplateId) throws SQLException, RestException;

    @NotNull
    List<Long> getSignerIds(@NotNull Long wflStepId) throws SQLException;

    @NotNull
    Long getNextStepId(@NotNull Long stepId) throws SQLException;

    @NotNull
    Map<String, Object> toSignerMap(WorkflStepSigner signer);

    WorkflPfStep getNextStep(WorkflPortfolio portfolio, WorkflPfStep currentStep)
            throws RestException, ServiceException, SQLException;

    List<Long> getPreviousStepIds(Long stepId) throws ServiceException, SQLException;

    WorkflPfStep findStepByIds(WorkflPortfolio portfolio, Long wflPfId, Long wflPfStepId)
            throws SQLException, RestException, ServiceException;

    /**
     * The createFromTemplate flag is the only signature difference from getStepByOrder.
     */
    WorkflPfStep getStepOrCreate(WorkflPortfolio portfolio, Long stepOrder, boolean createFromTemplate)
            throws SQLException, RestException, ServiceException;

    WorkflPfStep getStepByOrder(WorkflPortfolio wflPf, Long stepOrder)
            throws SQLException, RestException, ServiceException;

    List<WorkflPfStep> getPortfolioSteps(Long id) throws ServiceException, SQLException;

    @NotNull
    List<WorkflStepSigner> getTemplateSigners(@NotNull WorkflowStep step) throws RestException;

    /**
     * The argument order is stepOrder before portfolio, the reverse of getStepByOrder.
     */
    WorkflPfStep getStepForPortfolio(Long stepOrder, WorkflPortfolio portfolio)
            throws SQLException, RestException, ServiceException;

}
