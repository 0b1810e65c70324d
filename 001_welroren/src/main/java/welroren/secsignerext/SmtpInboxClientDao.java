package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * To match {@link SmtpInboxClient} business objects with the database.
 */
public class SmtpInboxClientDao extends EntityMapper<SmtpInboxClient> {
	/** 
	 * @param requestContext   a consistent {@link RequestContext} to which the instance will be connected.
	 * @param appThread        parent thread to use
	 */
	public SmtpInboxClientDao( RequestContext requestContext, DaoConfig appThread) {
		// Binds this mapper to the given request context and parent thread.
		super(requestContext, appThread);
	}

	@Override
	protected SmtpInboxClient newEntity() {
		// A fresh, empty instance on each call, so it can serve as a query condition.
		return new SmtpInboxClient();
	}
}
