package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * An {@link BaseDao} to map {@link SmtpInboxConfig}
 * and the corresponding relation.
 */
public class SmtpInboxConfigDao extends BaseDao<SmtpInboxConfig> {
	/** 
	 * @param requestContext   a consistent {@link RequestContext} to which the instance will be connected.
	 * @param daoConfig        parent thread to use
	 */
	public SmtpInboxConfigDao( RequestContext requestContext, DaoConfig daoConfig) {
		// Binds this mapper to the given request requestContext and parent thread.
		super(requestContext, daoConfig);
	}

	@Override
	protected SmtpInboxConfig newEntity() {
		// A fresh, empty instance on each call, so it can serve as a query condition.
		return new SmtpInboxConfig();
	}
}
