package welroren.secsignerext;

/**
 * Thrown when a cache cannot be accessed, e.g. because its session has ended.
 */
public class CacheException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
