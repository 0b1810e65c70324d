package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide singleton that runs LLM prompts on a bounded pool and tracks one pending future per
 * task id.
 */
public final class LlmProviderThreadManager
{

    @NotNull
    private static final LlmProviderThreadManager INSTANCE = new LlmProviderThreadManager();
    private final ExecutorService executor;
    private final ConcurrentHashMap<Long, CompletableFuture<ChatResult>> pendingTasks;
    private final TaskRunStrategy taskRunner;

    private LlmProviderThreadManager ()
    {
        // Beyond 3 core threads, new threads up to 15 start only once 250 tasks are queued. Past
        // 15 running plus 250 queued, AbortPolicy throws RejectedExecutionException, which
        // createNewTask handles.
        executor = new ThreadPoolExecutor(
                3,
                15,
                5,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(250),
                r -> {
                    Thread t = new Thread(r);
                    // Daemon threads do not keep the JVM alive at shutdown.
                    t.setDaemon(true);
                    t.setName("LlmProviderThread-" + t.getId());
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        pendingTasks = new ConcurrentHashMap<>();
        taskRunner = TaskRunStrategies.DEFAULT;
    }

    public static LlmProviderThreadManager getInstance ()
    {
        return INSTANCE;
    }


    /**
     * Adds a new task to the submitPrompt queue.
     *
     * @param orgId orgId for context
     * @param task  task to be added to queue
     * @return - {@link CompletableFuture} from {@link ChatResult}
     * @throws NullPointerException If orgId is null
     * @throws NullPointerException If task is null
     */
    public CompletableFuture<ChatResult> submitTask (@NotNull Long orgId, @NotNull LlmTask task)
    {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.processTask: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.processTask: task must not be null");
        // The id is the map key, and ConcurrentHashMap rejects null keys.
        Objects.requireNonNull(task.getId(), "LlmProviderThreadManager.processTask: task.getId() must not be null");

        // atomic operation within ConcurrentHashMap
        return pendingTasks.compute(
                task.getId(),
                (key, existingFuture) -> taskRunner.apply(orgId, task, existingFuture, this::createNewTask));
    }

    /**
     * Creates a new task for the Prompt queue.
     *
     * @param orgId orgId for context
     * @param task  task for queue
     * @return {@link CompletableFuture} for prompt management
     * @throws NullPointerException If orgId is null
     * @throws NullPointerException If task is null
     */
    private final CompletableFuture<ChatResult> createNewTask (@NotNull Long orgId, @NotNull LlmTask task)
    {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.createNewTask: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.createNewTask: task must not be null");

        try {
            CompletableFuture<ChatResult> future = CompletableFuture.supplyAsync(
                    () -> executePrompt(orgId, task),
                    executor);
            future.whenComplete((result, ex) ->
                    {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this future, so a newer future for the same id is kept.
                        pendingTasks.remove(task.getId(), future);
                        if (ex != null) {
                            Logger.logStackTraceWithMessage(ex, "Task " + task.getId() + " for promptId " + task.getPrompt().getPromptId() + " failed");
                        }
                    }
            );
            return future;

        } catch (RejectedExecutionException e) {
            // Handle full queue scenario
            Logger.logWarning("Task " + task.getId() +
                    " could not be put into queue, because queue is full. Returning an instant static message");
            // Remove from pending tasks
            // Fail the Prompt gracefully
            CompletableFuture<ChatResult> fallback = CompletableFuture.completedFuture(
                    new ChatResult(
                            OrgThemeService.getOrgTheme(orgId).translate("96001142", "en"),
                            task.getPrompt().getRecipients()
                    )
            );
            // Done on another thread, because the map must not be changed from inside its own
            // compute; the two-argument remove keeps any newer future for the same id.
            CompletableFuture.runAsync(() -> pendingTasks.remove(task.getId(), fallback));
            return fallback;
        }
    }

    /**
     * Executes the Prompt.
     *
     * @param orgId orgId for context
     * @param task  task of the Prompt
     * @return a {@link ChatResult} object containing the message and metadata
     * @throws NullPointerException If orgId is null
     * @throws NullPointerException If task is null
     * @throws LlmTaskException   If an error occurs during task processing
     */
    private final ChatResult executePrompt (@NotNull Long orgId, @NotNull LlmTask task)
    {
        Objects.requireNonNull(orgId, "LlmProviderThreadManager.executePrompt: orgId must not be null");
        Objects.requireNonNull(task, "LlmProviderThreadManager.executePrompt: task must not be null");

        Connection conn = null;
        try {
            // Checked before opening a connection, so a cancelled task does no database work.
            throwIfInterrupted(task);
            conn = openConnection();
            LlmService llmService = ServiceLocator.getInstance().getService(LlmService.class);
            Logger.logSevere("Processing task " + task.getId() + " for prompt " + task.getPrompt().getPromptId() +
                    " for orgId " + orgId + " and userIdId " + task.getPrompt().getUserId());

            // Put in blocking call
            ChatResult result = llmService.generateChat(
                    orgId,
                    task.getPrompt().getUserId(),
                    task.getLlmProviderId(),
                    task.getPrompt(),
                    task.getTools(),
                    task.getAttachments()
            );

            // Checked again after the blocking call, so a task cancelled meanwhile is rolled back
            // instead of committed.
            throwIfInterrupted(task);
            RequestContext.current().commit(conn);
            Logger.logSevere("Successfully processed prompt " + task.getPrompt().getPromptId());
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the check consumed by throwing, so the pool thread
            // still sees the cancellation.
            Thread.currentThread().interrupt();
            RequestContext.current().rollback(conn, e);
            throw new LlmTaskException("Task " + task.getId() + " interrupted", e);
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
            }
            RequestContext.current().rollback(conn, e);
            // The wrapped exception completes the future exceptionally, and whenComplete in
            // createNewTask logs it.
            throw new LlmTaskException("Task " + task.getId() + " failed",  e);
        } finally {
            // Runs on success and on every failure path.
            RequestContext.current().release(conn);
        }
    }

    /**
     * Helper methods for task interruption handling
     *
     * @param task current task
     * @throws NullPointerException If task is null
     */
    private final void throwIfInterrupted(LlmTask task) throws InterruptedException
    {
        Objects.requireNonNull(task, "LlmProviderThreadManager.throwIfInterrupted: task must not be null");

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Task " + task.getId() +
                    " for prompt " + task.getPrompt().getPromptId() + " was cancelled");
        }
    }

    /**
     * Opens the connection.
     */
    private final Connection openConnection () throws SQLException
    {
        // executePrompt calls this before looking up LlmService, so that lookup happens after the
        // reset and with this task's connection registered.
        ServiceLocator.getInstance().reset();
        Connection conn = RequestContext.current().acquireConnection();
        ServiceLocator.getInstance().register(Connection.class, conn);
        return conn;
    }
}
