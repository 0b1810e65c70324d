package welroren.secsignerext;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides how a new LLM task is started when a task of the same id may still be pending.
 */
@FunctionalInterface
public interface TaskRunStrategy
{
	/**
	 * @param existing the pending future of the same task id, or null
	 * @param starter  starts the task and returns its future
	 * @return the future to keep as pending for the task id
	 */
	CompletableFuture<ChatResult> apply(@NotNull Long orgId, @NotNull LlmTask task, @Nullable CompletableFuture<ChatResult> existing,
			@NotNull BiFunction<Long, LlmTask, CompletableFuture<ChatResult>> starter);
}
