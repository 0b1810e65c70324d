package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * This service collects post processing callbacks per thread and runs them on demand in a separate thread.
 */
@ServiceComponent(
        type = ApplicationType.IDSERVER,
        async = true,
        scope = ServiceScope.STATELESS)
public class PostProcessor {

    /** Thread local post processing callbacks. */
    private static ThreadLocal<LinkedList<Runnable>> callbacks = ThreadLocal.withInitial(() -> new LinkedList<Runnable>());

    /**
     * Runs the current callbacks (like sending emails or push messages).
     */
    public final void runCallbacks() {
        // The list belongs to the calling thread. Callbacks added on other threads are not seen
        // here.
        final LinkedList<Runnable> currentCallbacks = callbacks.get();

        // There is nothing to do, when the the callbacks list is empty.
        if (CollectionUtils.isEmpty((Collection) currentCallbacks)) {
            // An empty list returns early, so no executor thread is started.
            return;
        }

        // Prepare callback jobs and put them in a list.
        final List<Runnable> currentCallbackJobs = new ArrayList<>();
        for (Runnable runnable : currentCallbacks) {
            // Each callback is wrapped so an exception is logged and the later callbacks still
            // run. Errors are not caught.
            Runnable processingJob = new Runnable() {

                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        Logger.logStackTraceWithMessage(e, "Post processing callback failed: " + e.getMessage());
                    }
                }
            };

            currentCallbackJobs.add(processingJob);
        }

        // Prepare the executor service to execute the callback jobs.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        currentCallbackJobs.stream().forEach(job -> executor.submit(job));

        // Perform shutdown.
        executor.shutdown();

        // clear the job list and the callbacks list
        currentCallbackJobs.clear();
        // Safe to clear, because each job holds its own callback reference. The next call on this
        // thread starts empty.
        currentCallbacks.clear();
    }

    /**
     * Adds a new post processing callback to the callback list. The callbacks are launched in the order of addition.
     *
     * @param callback the callback to add.
     * @throws NullPointerException when callback is null.
     */
    public final void addCallback(final @NotNull Runnable callback) {
        // Stored per thread, so the callback runs only when runCallbacks is called on this same
        // thread.
        callbacks.get().add(Objects.requireNonNull(callback, "Cannot add post processing callback. Callback is null."));
    }
}
