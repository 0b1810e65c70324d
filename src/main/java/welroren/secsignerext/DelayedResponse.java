package welroren.secsignerext;

/**
 * An error response held back until the request has released its database connection and slept
 * for the delay the RestException asks for (e.g. after failed logins).
 */
public class DelayedResponse {
    private final RestException cause;
    private StringBuilder content;

    public DelayedResponse(RestException cause) {
        this.cause = cause;
    }

    public int getDelaySeconds() {
        return cause.getDelaySeconds();
    }

    public int getStatus() {
        return cause.getStatus();
    }

    /** The exception the response reports. */
    public RestException getData() {
        return cause;
    }

    public StringBuilder getContent() {
        return content;
    }

    public void setContent(StringBuilder content) {
        this.content = content;
    }
}
