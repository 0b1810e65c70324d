package welroren.secsignerext;

/**
 * The Legacy Placeholder object.
 */
public class LegacyPlaceholderTO extends BaseTransferObject {

    /**
     * The serial id
     */
    private static final long serialVersionUID = 202402132001L;

}
