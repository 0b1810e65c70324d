/*
 * Answers an onboarding-state request only when the current user holds both the state data right
 * and the QR-code data right. It then delegates to the inherited status lookup for the
 * organisation, with the flag argument set to true.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;

/**
 * Returns the state of the onboarding process; requires the rights for the state and the QR code.
 **/
public class OnBoardingStateService extends BaseOnBoardingService
{
	@Override
	protected Map<String,Object> getOnBoardingState(String orgId, RequestContext requestContext, Connection utilCon) throws RestException
	{
		if (!hasDataRight("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState"))
		{
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get state of onboarding process of a secsign id.", 403);
		}
		
		// The QR-code right is also required. A user without it gets the same 403 message as for
		// the state right, so the response does not reveal which right is missing.
		if (!hasDataRight("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode"))
		{
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get state of onboarding process of a secsign id.", 403);
		}
		
		return getOnBoardingStatus(orgId, true, requestContext, utilCon);
	}
}
