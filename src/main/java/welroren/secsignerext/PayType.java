package welroren.secsignerext;

import java.util.Map;

/**
 * Ids of the ways a contingent package is paid (column cntngntpaytypeid of templates and
 * packages): once, by a subscription at the payment provider, by a subscription paid on invoice,
 * as a yearly renewable package or as a custom package made by an administrator.
 */
public final class PayType
{
	public static final Long ONE_TIME = 1L;
	public static final Long STRIPE_SUBSCRIPTION = 2L;
	public static final Long INVOICE_SUBSCRIPTION = 3L;
	public static final Long RENEWABLE = 4L;
	public static final Long CUSTOM = 5L;

	/** Shorter names the user contingent pages use for the same ids. */
	public static final Long STRIPE = STRIPE_SUBSCRIPTION;
	public static final Long STRIPE_SUB = STRIPE_SUBSCRIPTION;
	public static final Long INVOICE = INVOICE_SUBSCRIPTION;

	/** The contingent template lookups use these names: templates of a user type are sold as subscriptions, templates named without a user type once. */
	public static final Long STANDARD = STRIPE_SUBSCRIPTION;
	public static final Long NAMED = ONE_TIME;

	private static final Map<Long, String[]> NAMES = Map.of(
		ONE_TIME, new String[] { "ONE_TIME", "One-time payment" },
		STRIPE_SUBSCRIPTION, new String[] { "STRIPE_SUBSCRIPTION", "Subscription" },
		INVOICE_SUBSCRIPTION, new String[] { "INVOICE_SUBSCRIPTION", "Subscription on invoice" },
		RENEWABLE, new String[] { "RENEWABLE", "Renewable" },
		CUSTOM, new String[] { "CUSTOM", "Custom" });

	private PayType()
	{
	}

	/** The constant's name, e.g. "ONE_TIME"; "UNKNOWN(id)" for an id that is none of these. */
	public static String getName(Long id)
	{
		String[] names = id == null ? null : NAMES.get(id);
		return names != null ? names[0] : "UNKNOWN(" + id + ")";
	}

	/** The English display text, e.g. "One-time payment"; the id itself for an unknown id. */
	public static String getLabel(Long id)
	{
		String[] names = id == null ? null : NAMES.get(id);
		return names != null ? names[1] : String.valueOf(id);
	}
}
