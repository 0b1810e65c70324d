package welroren.secsignerext;

/**
 * Catalog tables of statuses (for example FormStatus): history rows store the id of the status
 * they record.
 */
public final class StatusCatalog {

    private StatusCatalog() {
    }

    /**
     * One status of a catalog table, identified by its row id.
     */
    public interface StatusType {

        Long getId();
    }
}
