package welroren.secsignerext;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import welroren.workflow.bo.WorkflowContext;

/**
 * Portfolio steps a signer can sign together: steps of one workflow action type in one workflow
 * context, at most {@link #getMaxCapacity()} of them. Kept per session by WorkflowCollectionManager.
 */
public class WorkflowCollection {

    private static final int MAX_CAPACITY = 50;

    /** One portfolio step of the collection. */
    public static class Entry {
        private final Long portfolioId;
        private final Long stepId;
        private final String portfolioName;
        private boolean processed;

        Entry(Long portfolioId, Long stepId, String portfolioName) {
            this.portfolioId = portfolioId;
            this.stepId = stepId;
            this.portfolioName = portfolioName;
        }

        public Long getPortfolioId() {
            return portfolioId;
        }

        public Long getStepId() {
            return stepId;
        }

        public String getPortfolioName() {
            return portfolioName;
        }

        public boolean isProcessed() {
            return processed;
        }
    }

    private final String id = UUID.randomUUID().toString();
    private final Long workflowAction;
    private final WorkflowContext workflowContext;
    private final Date dateCreated = new Date();
    private final Map<LongPairKey, Entry> entries = new LinkedHashMap<>();

    public WorkflowCollection(Long workflowAction, WorkflowContext workflowContext) {
        this.workflowAction = workflowAction;
        this.workflowContext = workflowContext;
    }

    public String getId() {
        return id;
    }

    /** The workflow action type all steps of the collection are signed with. */
    public Long getWorkflowAction() {
        return workflowAction;
    }

    public WorkflowContext getWorkflowContext() {
        return workflowContext;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public int getMaxCapacity() {
        return MAX_CAPACITY;
    }

    public Collection<Entry> getEntries() {
        return entries.values();
    }

    public int getSize() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean isFull() {
        return entries.size() >= MAX_CAPACITY;
    }

    public boolean contains(Long portfolioId, Long stepId) {
        return entries.containsKey(LongPairKey.of(portfolioId, stepId));
    }

    /** Whether a step of the collection is not processed yet. */
    public boolean hasPendingWorkflows() {
        return entries.values().stream().anyMatch(entry -> !entry.processed);
    }

    /** The portfolio and step ids of the steps not processed yet, in the order they were added. */
    public Set<LongPairKey> getWorkflowKeys() {
        final Set<LongPairKey> keys = new LinkedHashSet<>();
        entries.forEach((key, entry) -> {
            if (!entry.processed) {
                keys.add(key);
            }
        });
        return keys;
    }

    void add(Long portfolioId, Long stepId, String portfolioName) {
        entries.putIfAbsent(LongPairKey.of(portfolioId, stepId), new Entry(portfolioId, stepId, portfolioName));
    }

    void markProcessed(Long portfolioId, Long stepId) {
        final Entry entry = entries.get(LongPairKey.of(portfolioId, stepId));
        if (entry != null) {
            entry.processed = true;
        }
    }
}
