package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

/**
 * The workflow collections of a session (see OrgContextProvider): each pending portfolio step
 * of the signer is assigned to the collection of its action type and workflow context.
 */
public class WorkflowCollectionManager {

    private final Map<String, WorkflowCollection> collections = new LinkedHashMap<>();

    public WorkflowCollectionManager getCollectionManager() {
        return this;
    }

    public synchronized Map<String, WorkflowCollection> getCollections() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(collections));
    }

    public synchronized WorkflowCollection getCollectionById(String collectionId) {
        return collections.get(collectionId);
    }

    /** The collection holding the portfolio step, or null. */
    public synchronized WorkflowCollection findCollection(Long portfolioId, Long stepId) {
        return collections.values().stream().filter(c -> c.contains(portfolioId, stepId)).findFirst().orElse(null);
    }

    /** Marks the step as processed in the collection; the collection keeps it for its overview. */
    public synchronized void removeWorkflowFromCollection(String collectionId, Long portfolioId, Long stepId) {
        final WorkflowCollection collection = collections.get(collectionId);
        if (collection != null) {
            collection.markProcessed(portfolioId, stepId);
        }
    }

    /** Marks the finished portfolio step as processed in the collection holding it, if any. */
    public synchronized void unassign(Long portfolioId, Long stepId) {
        final WorkflowCollection collection = findCollection(portfolioId, stepId);
        if (collection != null) {
            collection.markProcessed(portfolioId, stepId);
        }
    }

    /**
     * Adds the portfolio step to the collection of its action type and workflow context that has
     * room left, or to a new one. A step already in a collection stays where it is.
     */
    public synchronized void assign(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection)
            throws SQLException {
        if (findCollection(portfolio.getId(), step.getId()) != null) {
            return;
        }
        final Long contextId = portfolio.getWorkflowContextId();
        WorkflowCollection target = collections.values().stream()
                .filter(c -> !c.isFull() && Objects.equals(c.getWorkflowAction(), step.getActionTypeId())
                        && Objects.equals(c.getWorkflowContext() == null ? null : c.getWorkflowContext().getId(), contextId))
                .findFirst().orElse(null);
        if (target == null) {
            final WorkflowContext context = contextId == null ? null
                    : DaoFactory.getDao(WorkflowContextDao.class).findById(contextId, portfolio.getOrgId(), connection);
            target = new WorkflowCollection(step.getActionTypeId(), context);
            collections.put(target.getId(), target);
        }
        target.add(portfolio.getId(), step.getId(), portfolio.getTitle());
    }
}
