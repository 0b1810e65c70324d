package welroren.secsignerext;

/**
 * The DocumentPlaceholder object.
 */
public class DocumentPlaceholderTO extends BaseTransferObject {

    /**
     * The serial id
     */
    private static final long serialVersionUID = 20251107001L;

}
