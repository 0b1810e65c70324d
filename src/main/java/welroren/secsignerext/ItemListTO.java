package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * List of {@link BaseEntityTO} entities together with a root id.
 */
public class ItemListTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20230125001L;

    /**
     * List of entities
     */
    private List<BaseEntityTO> items = new ArrayList<>();

    /**
     * Root id
     */
    private Long rootId;

    /**
     * Holds an item list under construction
     */
    public static class Builder {
        /**
         * The builder only creates an empty list.
         */
        private ItemListTO value;

        public Builder() {
            this.value = new ItemListTO();
        }
    }

    /**
     * Returns the live list, so changes by the caller change this object.
     */
    public List<BaseEntityTO> getItems() {
        return items;
    }

    public void addItem(BaseEntityTO item) {
        // Neither null nor duplicates are rejected. Items keep the order in which they were added.
        items.add(item);
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

}
