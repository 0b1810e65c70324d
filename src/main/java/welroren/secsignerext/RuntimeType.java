package welroren.secsignerext;

import java.util.Map;

/**
 * Ids of the runtimes of contingent packages (column runtime of templates and packages): billed
 * monthly or yearly, valid for a limited time, without end, or a custom runtime set by an
 * administrator.
 */
public final class RuntimeType
{
	public static final Long MONTHLY = 1L;
	public static final Long YEARLY = 2L;
	public static final Long LIMITED = 3L;
	public static final Long UNLIMITED = 4L;
	public static final Long CUSTOM = 5L;

	private static final Map<Long, String[]> NAMES = Map.of(
		MONTHLY, new String[] { "MONTHLY", "Monthly" },
		YEARLY, new String[] { "YEARLY", "Yearly" },
		LIMITED, new String[] { "LIMITED", "Limited" },
		UNLIMITED, new String[] { "UNLIMITED", "Unlimited" },
		CUSTOM, new String[] { "CUSTOM", "Custom" });

	private RuntimeType()
	{
	}

	/** The constant's name, e.g. "MONTHLY"; "UNKNOWN(id)" for an id that is none of these. */
	public static String getName(Long id)
	{
		String[] names = id == null ? null : NAMES.get(id);
		return names != null ? names[0] : "UNKNOWN(" + id + ")";
	}

	/** The English display text, e.g. "Monthly"; the id itself for an unknown id. */
	public static String getLabel(Long id)
	{
		String[] names = id == null ? null : NAMES.get(id);
		return names != null ? names[1] : String.valueOf(id);
	}
}
