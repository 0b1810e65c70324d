/*
 * Adds three read routes of the form id/action to the inherited SecSign ID resource: createqrcode,
 * pwdstatistics and status. Each stores its inherited lookup in result, and every other path falls
 * through to the parent's handling. invokeChangePassword gives package callers access to the
 * parent's changePassword.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

public class SecSignRequestService extends SecSignIdRestResource
{

	@Override
	protected void handleRequest(RequestContext requestContext, Connection utilCon) throws SQLException, ServiceException, RestException
	{

		// Only exactly two URL parameters are matched here: the first is the ID and the second,
		// case-insensitive, picks the action. For example, id1/STATUS calls getUserDetails with
		// id1.
		if (getParamCount() == 2)
		{
			if (getParamAt(1).equalsIgnoreCase("createqrcode"))
			{
				result = getAppCreationQrCode(getParamAt(0), getOrgId(), requestContext, utilCon);
			}
			else if (getParamAt(1).equalsIgnoreCase("pwdstatistics"))
			{
				result = getPasswordStatisticsByUserName(getParamAt(0), requestContext, utilCon);
			}
			else if (getParamAt(1).equalsIgnoreCase("status"))
			{
				result = getUserDetails(getParamAt(0), requestContext, utilCon);
			}
			else
			{
				super.handleRequest(requestContext, utilCon);
			}
		}
		else
		{
			super.handleRequest(requestContext, utilCon);
		}
	}

	final Map<String, Object> invokeChangePassword(SecSignID secsignId, RequestContext requestContext, Connection utilCon) throws RestException, ServiceException
	{
		return super.changePassword(secsignId, requestContext, utilCon);
	}
}
