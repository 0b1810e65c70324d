package welroren.secsignerext;

/**
 * A tool call requested by the LLM in a chat completion answer: the call id and the function
 * with its name and its arguments as a JSON text.
 */
public class ToolCall extends BaseTransferObject
{
	private static final long serialVersionUID = 20251201004L;

	private String id;
	private String type = "function";
	private FunctionCall function;

	/**
	 * The called function: its name and arguments (a JSON object as text).
	 */
	public static class FunctionCall extends BaseTransferObject
	{
		private static final long serialVersionUID = 20251201005L;

		private String name;
		private String arguments;

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getArguments()
		{
			return arguments;
		}

		public void setArguments(String arguments)
		{
			this.arguments = arguments;
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public FunctionCall getFunction()
	{
		return function;
	}

	public void setFunction(FunctionCall function)
	{
		this.function = function;
	}

	/**
	 * The called function's name, or null if the call names none.
	 */
	public String getName()
	{
		return function != null ? function.getName() : null;
	}

	/**
	 * The call's arguments as JSON text; no arguments give "{}".
	 */
	public String getArguments()
	{
		return function != null && function.getArguments() != null ? function.getArguments() : "{}";
	}
}
