package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * The REST resource /rest/v2/OnBoarding: GET &lt;orgId&gt;/State answers the onboarding state of
 * the SecSign ID of a tenant of the requesting org; the other methods are not allowed.
 */
public abstract class BaseOnBoardingService extends RestRequest
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return READ_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if (getParamCount() != 2 || !"State".equals(getParamAt(1)))
		{
			throw unknownParameter();
		}
		result = getOnBoardingState(getParamAt(0), requestContext, connection);
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException
	{
		throw methodNotAllowed();
	}

	protected abstract Map<String, Object> getOnBoardingState(String orgId, RequestContext requestContext, Connection connection) throws RestException;

	/**
	 * The onboarding state of the tenant's SecSign ID: "pending" while its onboarding one-time
	 * password exists, "completed" once it is gone; when qrCode is set and the onboarding is pending,
	 * also the onboarding link (login path with the otp) as a QR code PNG data URL.
	 */
	protected Map<String, Object> getOnBoardingStatus(String orgId, boolean qrCode, RequestContext requestContext, Connection connection) throws RestException
	{
		final Long tenantOrgId;
		try
		{
			tenantOrgId = Long.valueOf(orgId);
		}
		catch (NumberFormatException e)
		{
			throw parseErrorWithCause("orgId", e);
		}
		final Map<String, Object> state = new LinkedHashMap<>();
		try
		{
			final SecSignID tenantSecSignId = OrgResource.findTenantSecSignId(tenantOrgId, getOrgId(), connection);
			final String otp = OrgResource.findOnboardingOtp(tenantSecSignId, connection);
			state.put("secsignid", tenantSecSignId.getUserName());
			state.put("onboardingstate", otp == null ? "completed" : "pending");
			if (qrCode && otp != null)
			{
				final String link = UrlBuilder.forOrg(tenantOrgId).withPath(LoginRequestFactory.getLoginPath())
						.withParam("otp", otp).build();
				state.put("qrcode", "data:image/png;base64," + Base64Codec.encode(QrCodeGenerator.generate(link)));
			}
		}
		catch (SQLException | ServiceException | IOException e)
		{
			throw new RestException("Cannot get the onboarding state of the tenant " + orgId + ": " + e.getMessage(), 500, e);
		}
		return state;
	}
}
