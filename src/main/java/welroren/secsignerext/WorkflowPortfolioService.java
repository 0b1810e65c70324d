package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Templates behind portfolios, and what a portfolio takes over from its template when it starts.
 */
public interface WorkflowPortfolioService {

    /** The templates with the given ids. */
    @NotNull
    List<WorkflowTemplate> getWorkflowTemplates(@NotNull Set<Long> wflTemplateIds) throws RestException;

    /** The template with the id, as seen by its owner (user or organisation). */
    WorkflowTemplate getWorkflowTemplate(Long wflTemplateId, Long ownerId) throws SQLException, RestException;

    /** Makes the template's managers managers of the portfolio. */
    void copyManagersToPortfolio(Long wflTemplateId, Long wflPfId, List<WorkflowManager> managers)
            throws SQLException, RestException;

    /** Makes the template's observers observers of the portfolio. */
    void copyObserversToPortfolio(Long wflTemplateId, @NotNull Long wflPfId, @NotNull List<WorkflowObserver> observers)
            throws SQLException, RestException;
}
