package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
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
			if (!OrgDao.isTenant(tenantOrgId, connection) || !OrgDao.getParentOrgId(tenantOrgId, connection).equals(getOrgId()))
			{
				throw new RestException("given orgid is not a tenant of this org", 403);
			}
			final SecSignID example = new SecSignID();
			example.setOrgId(tenantOrgId);
			final List<SecSignID> tenantSecSignIds = DaoFactory.getDao(PasswordService.class).findMatching(example, connection);
			if (tenantSecSignIds.size() != 1)
			{
				throw new RestException("User count is not 1 but " + tenantSecSignIds.size(), 403);
			}
			final SecSignID tenantSecSignId = tenantSecSignIds.get(0);
			final String email = ServiceLocator.getInstance().getContactDirectoryService().getPerson(tenantSecSignId.getUserIdId()).getEmail();
			final String otp = DaoFactory.getDao(UserIdOtpDao.class).findOtpByEmail(email == null ? tenantSecSignId.getUserName() : email,
					Long.valueOf(1L), tenantOrgId, connection);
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
