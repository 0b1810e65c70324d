package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * To match {@link SmtpInboxClient} business objects with the database.
 */
public class SmtpInboxClientDao extends BaseDao<SmtpInboxClient> {
	/** 
	 * @param requestContext   a consistent {@link RequestContext} to which the instance will be connected.
	 * @param daoConfig        parent thread to use
	 */
	public SmtpInboxClientDao( RequestContext requestContext, DaoConfig daoConfig) {
		// Binds this mapper to the given request requestContext and parent thread.
		super(requestContext, daoConfig);
	}

	@Override
	protected SmtpInboxClient newEntity() {
		// A fresh, empty instance on each call, so it can serve as a query condition.
		return new SmtpInboxClient();
	}
}
