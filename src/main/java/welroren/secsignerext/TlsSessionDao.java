package welroren.secsignerext;

import welroren.secpki.bo.TLSSession;

/**
 * DAO class for the welroren.secpki.bo.TLSSession business object: the TLS sessions of an org kept for resumption.
 * Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TlsSessionDao extends BaseDao<TLSSession> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TlsSessionDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TLSSession newEntity() {
		return new TLSSession();
	}
}
