package welroren.secsignerext;

/**
 * Whether the LLM may call tools in its next answer (sent lower-cased as tool_choice).
 */
public enum ToolChoice
{
	/** The model decides whether to call a tool. */
	AUTO,
	/** The model must answer without calling a tool. */
	NONE
}
