package welroren.secsignerext;

import java.net.HttpURLConnection;

/**
 * Checked exception of REST and page requests. The code is either an HTTP status (100-599), which is
 * then sent as the response status, or an error catalog code, whose localized text can replace the
 * message and which is sent with status 500.
 */
public class RestException extends Exception {
    private static final long serialVersionUID = -6816225542460000133L;

    private final int code;

    /** The item the error is about (e.g. the ID that was not found), or null. */
    private final Object entity;

    /** Arguments for the catalog text of the code, or null. */
    private final String[] args;

    /** Seconds the response is held back after the request's connection was released; 0 for none. */
    protected int delaySeconds;

    public RestException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), 0, null, null, cause);
    }

    public RestException(String message) {
        this(message, 0, null, null, null);
    }

    public RestException(String message, Throwable cause) {
        this(message, 0, null, null, cause);
    }

    public RestException(String message, int code) {
        this(message, code, null, null, null);
    }

    public RestException(String message, int code, Throwable cause) {
        this(message, code, null, null, cause);
    }

    public RestException(String message, int code, Object entity) {
        this(message, code, entity, null, null);
    }

    public RestException(String message, int code, String[] args, Throwable cause) {
        this(message, code, null, args, cause);
    }

    public RestException(String message, int code, Object entity, String[] args, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.entity = entity;
        this.args = args;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    /** The HTTP status to answer with: the code if it is one, else 500. */
    public int getStatus() {
        return code >= 100 && code <= 599 ? code : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    public int getStatusCode() {
        return getStatus();
    }

    public Object getEntity() {
        return entity;
    }

    public Object getObject() {
        return entity;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    /**
     * The message for the user: with localize set and a catalog code that has a text, that text in
     * the language (filled with the arguments), else the plain message.
     */
    public String getMessage(boolean localize, String language) {
        if (localize && code > 599 && ErrorCatalog.containsCode(code)) {
            return ErrorCatalog.getMessage(language, code, (Object[]) args);
        }
        return getMessage();
    }

    public String formatMessage(boolean localize, String language) {
        return getMessage(localize, language);
    }
}
