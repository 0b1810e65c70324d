package welroren.secsignerext;

import welroren.secpki.bo.SigDocOverSig;

/**
 * DAO class for the welroren.secpki.bo.SigDocOverSig business object: the archive time-stamps over
 * the roots of the hash trees, each linked to the renewal that covers it.
 */
public class SigDocOverSigDao extends BaseDao<SigDocOverSig> {

	public SigDocOverSigDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SigDocOverSig newEntity() {
		return new SigDocOverSig();
	}
}
