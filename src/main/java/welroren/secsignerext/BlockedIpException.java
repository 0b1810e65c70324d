package welroren.secsignerext;

/**
 * Thrown when a connection comes from an IP address that is blocked.
 */
public class BlockedIpException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlockedIpException(String message) {
        super(message);
    }
}
