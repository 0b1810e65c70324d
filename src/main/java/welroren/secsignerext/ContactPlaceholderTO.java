package welroren.secsignerext;

/**
 * The contact placeholder object
 */
public class ContactPlaceholderTO extends BaseTransferObject {

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -2013270267123965791L;

}
