package welroren.secsignerext;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Custom IO Exception type that wraps another exception. This way we can retain
 * information about the original exception even if it lies beyond API boundaries
 * which must throw IOExceptions.
 */
public class WrappedIOException extends IOException {
    
    private Throwable cause;

    public WrappedIOException() {
        super();
    }

    public WrappedIOException(String message) {
        super(message);
    }

    public WrappedIOException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public synchronized Throwable getCause() {
        return this.cause;
    }

    @Override
    public String getMessage() {
        if (super.getMessage() == null && cause != null) {
            return cause.getMessage();
        }
        return super.getMessage();
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (cause != null) {
            cause.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (cause != null) {
            cause.printStackTrace(s);
        }
    }
    
}
