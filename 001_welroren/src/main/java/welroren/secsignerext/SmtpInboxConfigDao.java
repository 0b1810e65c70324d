package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * An {@link EntityMapper} to map {@link SmtpInboxConfig}
 * and the corresponding relation.
 */
public class SmtpInboxConfigDao extends EntityMapper<SmtpInboxConfig> {
	/** 
	 * @param requestContext   a consistent {@link RequestContext} to which the instance will be connected.
	 * @param appThread        parent thread to use
	 */
	public SmtpInboxConfigDao( RequestContext requestContext, DaoConfig appThread) {
		// Binds this mapper to the given request context and parent thread.
		super(requestContext, appThread);
	}

	@Override
	protected SmtpInboxConfig newEntity() {
		// A fresh, empty instance on each call, so it can serve as a query condition.
		return new SmtpInboxConfig();
	}
}
