/*
 * Holds display settings for one signer field: visibility, editability, required and locked flags,
 * a label, and integer order and limit values, each with a plain getter and setter.
 */
package welroren.secsignerext;

/**
 * The transferobject for the signer flags
 */
public class SignerFlagsTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = -4148005821278662599L;

    /**
     * The visible flag
     */
    private boolean visible;

    /**
     * The editable flag
     */
    private boolean editable;

    /**
     * The label
     */
    private String label;

    /**
     * The required flag
     */
    private boolean required;

    /**
     * The locked flag
     */
    private boolean locked;

    /**
     * The order value
     */
    private int order;

    /**
     * The limit value
     */
    private int limit;

    /**
     * Flags are primitives, so an instance that never had a setter called reads false here and in
     * the other flag getters, never null.
     */
    public boolean isVisible() {

        return visible;
    }

    public void setVisible(final boolean value) {

        visible = value;
    }

    public boolean isEditable() {

        return editable;
    }

    public void setEditable(final boolean value) {

        editable = value;
    }

    /**
     * The only reference field; returns null until setLabel is called.
     */
    public String getLabel() {

        return label;
    }

    public void setLabel(final String value) {

        label = value;
    }

    public boolean isRequired() {

        return required;
    }

    public void setRequired(final boolean value) {

        required = value;
    }

    public boolean isLocked() {

        return locked;
    }

    public void setLocked(final boolean value) {

        locked = value;
    }

    /**
     * Order and limit default to 0 and are stored without range checks, so negative values are
     * kept as given.
     */
    public int getOrder() {

        return order;
    }

    public void setOrder(final int order) {

        this.order = order;
    }

    public int getLimit() {

        return limit;
    }

    public void setLimit(final int limit) {

        this.limit = limit;
    }
}
