package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;

/**
 * DAO class for the welroren.secpki.bo.CertServiceMgr business object: the certificate service
 * managers (a CA's CMP endpoint) an org requests user certificates from, each with the sign unit
 * its requests are signed with. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class CertServiceMgrDao extends BaseDao<CertServiceMgr> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public CertServiceMgrDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected CertServiceMgr newEntity() {
		return new CertServiceMgr();
	}

	/**
	 * The certificate service managers of the org.
	 *
	 * @param onlyActive whether only those whose sign unit is an active sign unit of the org count:
	 *          without it no request can be signed.
	 */
	public List<CertServiceMgr> findCertServiceMgrs(Long orgId, boolean onlyActive, Connection connection) throws SQLException {
		final CertServiceMgr pattern = new CertServiceMgr();
		pattern.setOrgId(orgId);
		final List<CertServiceMgr> found = findMatching(pattern, connection);
		if (!onlyActive) {
			return found;
		}
		final SoftSignUnitDao signUnits = new SoftSignUnitDao(requestContext, daoConfig);
		final List<CertServiceMgr> active = new ArrayList<>();
		for (CertServiceMgr csm : found) {
			if (null == csm.getSignUnitId()) {
				continue;
			}
			final SoftSignUnit unitPattern = new SoftSignUnit();
			unitPattern.setId(csm.getSignUnitId());
			unitPattern.setOrgId(orgId);
			final SoftSignUnit unit = signUnits.findFirstMatching(unitPattern, connection);
			if (null != unit && unit.isActive()) {
				active.add(csm);
			}
		}
		return active;
	}
}
