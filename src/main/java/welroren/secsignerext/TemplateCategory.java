package welroren.secsignerext;

import java.util.Map;

/**
 * Ids of the orgs a contingent template or a sign-up configuration is offered to (template category, sign-up
 * visibility): every org, parent orgs only, or tenants only.
 */
public final class TemplateCategory
{
	public static final Long GLOBAL = 1L;
	public static final Long PARENT_ONLY = 2L;
	public static final Long TENANT_ONLY = 3L;

	/** Names the sign-up configurations use for the same ids. */
	public static final Long MAIN_ORG = PARENT_ONLY;
	public static final Long TENANT = TENANT_ONLY;

	private static final Map<Long, String> LABELS = Map.of(
		GLOBAL, "All organizations",
		PARENT_ONLY, "Parent organizations only",
		TENANT_ONLY, "Tenants only");

	private TemplateCategory()
	{
	}

	/** The English display text; the id itself for an unknown id. */
	public static String getLabel(Long id)
	{
		String label = id == null ? null : LABELS.get(id);
		return label != null ? label : String.valueOf(id);
	}
}
