package welroren.secsignerext;

/**
 * The ways of starting LLM tasks.
 */
public final class TaskRunStrategies
{
	/**
	 * Tasks of one id (one chat) run one after the other: a new task starts once the pending one
	 * has finished, whatever its outcome, so the answers come in the order of the messages.
	 */
	public static final TaskRunStrategy DEFAULT = (orgId, task, existing, starter) -> {
		if (existing == null || existing.isDone())
		{
			return starter.apply(orgId, task);
		}
		return existing.handle((result, error) -> null).thenCompose(ignored -> starter.apply(orgId, task));
	};

	private TaskRunStrategies()
	{
	}
}
