/*
 * Declares the portfolio operations of the signature workflow. These cover finding portfolios and
 * steps by ID, filter or user, counting pending and completed signers, saving contents and fields,
 * and replacing documents. They also cover recording step history, changing portfolio and step
 * status, listing managers and observers, and creating and finalizing portfolios. Most lookups
 * return string-keyed maps, and most methods declare SQLException, RestException and
 * ServiceException.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

public interface PortfolioService {
    /**
     * The flags are boxed Booleans, unlike the primitive flag of findPortfolioSummary, so null is
     * a possible value here.
     */
    Map<String, Object> findPortfolioDetails(Long portfolioId, Boolean includeFlag, Boolean showHidden, Set<FilterCondition<?>> extraFilters) throws SQLException, RestException, ServiceException;

    Map<String, Object> findPortfoliosByFilter(Set<FilterCondition<?>> filterSet, Boolean pageFlag, Boolean limitFlag) throws SQLException, RestException, ServiceException;

    Map<String, Object> findPortfolioSummary(Long portfolioId, boolean includeSteps, Set<FilterCondition<?>> filterSet) throws RestException, SQLException, ServiceException;

    long countPendingSigners(@NotNull Long portfolioId) throws RestException, SQLException, ServiceException;

    long countCompletedSigners(@NotNull Long portfolioId) throws RestException, SQLException, ServiceException;

    void savePortfolioContents(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> docList) throws SQLException, RestException, ServiceException;

    WorkflPortfolio loadPortfolio(Long portfolioId) throws RestException;

    Map<String, Object> findPortfoliosById(Set<Long> portfolioIds) throws RestException, ServiceException, SQLException;

    WorkflPortfolio getPortfolioForUser(Long contactId, boolean includeRelations) throws SQLException, RestException;

    /**
     * Requires the portfolio and both documents to be non-null, and returns an int. The other
     * updates return nothing, a map or a portfolio.
     */
    int replaceDocument(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument oldDoc, @NotNull WorkflDocument newDoc) throws ServiceException, SQLException;

    void refreshPortfolios() throws SQLException, RestException, ServiceException;

    /**
     * Marks the portfolio as changed after one of its documents (the given ID) was exchanged: its
     * modification date and user are set to now and the session's user.
     */
    void refreshPortfolio(@NotNull WorkflPortfolio portfolio, Long documentId) throws SQLException, RestException, ServiceException;

    WorkflowHistory recordStepHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep workflowStep, @NotNull WorkflowTask task) throws RestException, ServiceException, SQLException;

    WorkflPortfolio updatePortfolioStatus(@NotNull WorkflPortfolio portfolio, Long statusId, WorkflowTask task) throws RestException, ServiceException, SQLException;

    void setStepStatus(WorkflPortfolio portfolio, WorkflPfStep workflowStep, WorkflowTask task) throws SQLException, ServiceException;

    Map<String, Object> applyPortfolioChanges(WorkflPortfolio portfolio, Map<String, Object> changes) throws ServiceException, SQLException, RestException;

    void updatePortfolioFields(WorkflPortfolio portfolio, Map<String, Object> fields) throws SQLException, RestException, ServiceException;

    Map<String, Object> findStepSummary(Long stepId, Long historyId) throws SQLException, RestException, ServiceException;

    Map<String, Object> findStepDetails(Long stepId, Long historyId) throws SQLException, RestException, ServiceException;

    /**
     * Both this and getObserverDetails take a workflow template ID together with a portfolio ID
     * and return a list of maps.
     */
    List<Map<String, Object>> getManagerDetails(Long workflowTemplateId, Long portfolioId) throws SQLException, RestException, ServiceException;

    List<Map<String, Object>> getObserverDetails(Long workflowTemplateId, Long portfolioId) throws SQLException, RestException, ServiceException;

    /**
     * Completes a prepared portfolio that is not started yet: its first step becomes the current
     * one and the portfolio stays created, to be started later.
     */
    void finalizePortfolio(@NotNull WorkflPortfolio portfolio) throws RestException, ServiceException, SQLException;

    /**
     * The description may be null, while the signature and user IDs are required. Only
     * RestException is declared, so no checked SQL or service error reaches the caller.
     */
    @NotNull WorkflPortfolio createPortfolio(@Nullable String description, @NotNull Long sigantureId, @NotNull Long userId) throws RestException;
}
