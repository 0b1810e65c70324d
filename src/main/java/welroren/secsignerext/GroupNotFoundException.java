package welroren.secsignerext;

/**
 * A user group looked up by name does not exist in the directory.
 */
public class GroupNotFoundException extends ServiceException {

    private static final long serialVersionUID = 2026121707001L;

    public GroupNotFoundException(String message, int errorCode) {
        super(errorCode, message);
    }
}
