package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Removes the signature units of an organisation (OrgService.clearOrgData): the active soft
 * signature unit entries first, then the soft signature units, as OrgDao.deleteOrg does.
 */
public final class OrgSignUnitRemover {

	private OrgSignUnitRemover() {
	}

	public static void removeForOrg(Long orgId, RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException {
		ActiveSoftSign activeSoftSign = new ActiveSoftSign();
		activeSoftSign.setOrgId(orgId);
		long count = new ActiveSoftSignDao(requestContext, null).delete(activeSoftSign, connection);
		Logger.logInfo("Removed " + count + " ActiveSoftSign objects of org " + orgId);
		SoftSignUnit softSignUnit = new SoftSignUnit();
		softSignUnit.setOrgId(orgId);
		count = new SoftSignUnitDao(requestContext, null).delete(softSignUnit, connection);
		Logger.logInfo("Removed " + count + " SoftSignUnit objects of org " + orgId);
	}
}
