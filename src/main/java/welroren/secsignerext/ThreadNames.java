package welroren.secsignerext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The parts of thread names. Server threads are named "&lt;role&gt;-&lt;own id&gt;&gt;&lt;id of the
 * creating thread or sequence number&gt;", e.g. "Req-41&gt;12", so that log lines show which thread
 * started which.
 */
public final class ThreadNames {

    private static final AtomicLong sequence = new AtomicLong();

    private ThreadNames() {
    }

    /** The id of the thread. */
    public static String idOf(Thread thread) {
        return String.valueOf(thread.getId());
    }

    public static String nameOf(Thread thread) {
        return idOf(thread);
    }

    public static String describe(Thread thread) {
        return idOf(thread);
    }

    /** The id of the current thread. */
    public static String current() {
        return idOf(Thread.currentThread());
    }

    public static String getThreadId() {
        return current();
    }

    public static String currentName() {
        return current();
    }

    public static String currentThreadName() {
        return current();
    }

    public static String describeCurrent() {
        return current();
    }

    /** The next number of the process-wide thread sequence, starting at 1. */
    public static String nextId() {
        return String.valueOf(sequence.incrementAndGet());
    }

    /** "Thread-" followed by the next sequence number. */
    public static String nextName() {
        return "Thread-" + nextId();
    }
}
