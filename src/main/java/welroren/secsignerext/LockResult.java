package welroren.secsignerext;

/**
 * The outcome of a {@link SecSignIdLockRequest}: status code 0 and "OK" on success, else an error
 * code and its message.
 */
public class LockResult {

    private final int statusCode;
    private final String statusMsg;

    public LockResult(int statusCode, String statusMsg) {
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
