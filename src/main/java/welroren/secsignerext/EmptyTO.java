package welroren.secsignerext;

/**
 * Transfer object without content.
 */
public class EmptyTO extends BaseTransferObject
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20251218001L;
}
