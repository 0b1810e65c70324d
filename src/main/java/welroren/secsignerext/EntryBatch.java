package welroren.secsignerext;

import java.util.List;

/**
 * A document to check (its id is the batch id) with the checks recorded for it.
 */
public class EntryBatch {

    private final Long batchId;
    private final List<?> entries;

    public EntryBatch(Long batchId, List<?> entries) {
        this.batchId = batchId;
        this.entries = entries;
    }

    public Long getBatchId() {
        return batchId;
    }

    public List<?> getEntries() {
        return entries;
    }
}
