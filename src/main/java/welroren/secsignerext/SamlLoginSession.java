/*
 * Finishes a SAML login. After authentication, buildResponse ends the session and answers with a
 * redirect to SAML/login, carrying the response parameters taken from the SAML request handler.
 * setSamlService must be called before buildResponse or the user getters, because they read the
 * handler without a null check. The login name is passed as the request ID when the response
 * parameters are filled.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

public class SamlLoginSession extends OnboardingHandler {

	private String samlResponse, samlRequestId, relayState, postUrl;

	private SamlRequestHandler samlService;

	public SamlLoginSession(String hostname, String username, InetAddress clientAddress, String locale, Long orgId) {
		super(hostname, username, clientAddress, locale, orgId);
	}

	@Override
	protected Map<String, Object> buildResponse(String hostname, SecSignIdWebServerRequest ssiweb, RequestContext ctx,
			Connection con) throws RestException {
		// The parent's result is discarded and only its effects count. The session is ended before
		// the redirect map is built.
		super.buildResponse(hostname, ssiweb, ctx, con);
		endSession();
		return buildSessionMap(hostname, con);
	}

	@Override
	public Map<String, Object> buildSessionMap(String hostname, Connection con) throws RestException {
		Map<String, Object> session = new HashMap<>();
		// The map's only entry is sendredirect, which holds the relative redirect URL.
		session.put("sendredirect", buildRedirectUrl(fetchSamlResponse(con)));
		return session;
	}

	private final String buildRedirectUrl(final SamlRequestHandler.ResponseParams samlResponse) {
		String redirectUrl = "";
		final String partOne = "SAML/login?postURL=";
		try {
			// The value after postURL= is the signature from the response params, followed by the
			// URL-encoded response URL and relay state. A null or empty relay state leaves
			// relayState= empty. A relay state of "a b" is sent as a+b.
			final String partTwo = samlResponse.getRelayStateValue() != null && !samlResponse.getRelayStateValue().isEmpty() ? samlResponse.getSignature()
					+ "&SamlResponse=" + URLEncoder.encode(samlResponse.getUrl(), StandardCharsets.UTF_8.toString())
					+ "&relayState="
					+ URLEncoder.encode(samlResponse.getRelayStateValue(), StandardCharsets.UTF_8.toString())
					: samlResponse.getSignature() + "&SamlResponse="
							+ URLEncoder.encode(samlResponse.getUrl(), StandardCharsets.UTF_8.toString())
							+ "&relayState=";
			redirectUrl = partOne + partTwo;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached in practice. If it were, the empty
			// URL would be returned.
			Logger.logStackTrace(e);
		}
		return redirectUrl;
	}

	/**
	 * samlService must have been set through setSamlService, since it is never null-checked. A
	 * RestException while filling is logged and rethrown.
	 */
	private final SamlRequestHandler.ResponseParams fetchSamlResponse(Connection con) throws RestException {
		final String requestId = this.getLoginName();
		final Long orgId = this.getOrgId();
		try {
			samlService.fillResponseParams(requestId, orgId, RequestContext.current(), con);
		} catch (ServiceAccessException e) {
			// Access problems get a fixed message, while other service errors keep their own; both
			// become a RestException.
			throw new RestException("No access to the service provider", e);
		} catch (ServiceException e) {
			throw new RestException(e.getMessage(), e);
		} catch (RestException e) {
			Logger.logStackTraceWithMessage(e, "SecSignIDException on get SAML response");
			throw e;
		}
		// The handler is read after filling, so the returned params reflect the call above.
		return samlService.getResponseParams();
	}

	@Override
	public boolean authenticate(SecSignID id, SecSignIdWebServerRequest ssiweb, RequestContext ctx, Connection con) throws RestException{
		// The parent's result is ignored. A failure can only surface as an exception; otherwise
		// the method returns true.
		super.authenticate(id, ssiweb, ctx, con);

		return true;
	}

	@Override
	public void setLoginName(String loginName) {
		super.setLoginName(loginName);
	}

	public void setSamlService(SamlRequestHandler samlService) {
		this.samlService = samlService;
		// The session fields take the handler's request ID, assertion consumer URL, issuer and
		// relay state, in that order and under the names shown.
		final String samlResponse = samlService.getRequestId();
		final String postUrl = samlService.getAssertionConsumerUrl();
		final String samlRequestId = samlService.getIssuer();
		final String relayState = samlService.getRelayState();
		setSamlFields(samlResponse, postUrl, samlRequestId, relayState);
	}

	private final void setSamlFields(final String samlResponse, final String postUrl, final String samlRequestId,
			final String relayState) {
		this.samlResponse = samlResponse;
		this.postUrl = postUrl;
		this.samlRequestId = samlRequestId;
		this.relayState = relayState;
	}

	public static String buildMetadataUrl(final Long organization) throws ParseException {
		final String base = AppUrls.getBaseUrlByOrgId(organization);
		final HttpUrl baseUrl;
		try {
			baseUrl = new HttpUrl(base);
		} catch (MalformedURLException e1) {
			// A malformed base URL from the configuration is reported as a ParseException at
			// offset 0.
			throw new ParseException(
					"Cannot generate SAML meta data since the Northwind Gateway base URL specified in the properties file is malformed: "
							+ e1.getMessage(),
					0);
		}
		// For organization 42, the result is the organization's base URL followed by
		// /SAML_Login?org=42.
		return baseUrl.getBaseUrl() + "/SAML_Login?" + "org" + "=" + organization.toString();
	}

	@Override
	public int getSessionType() {
		return 23;
	}

	@Override
	public String getUserName() {
		// The service provider's name, login description and logo serve as the user name, key and
		// certificate. Each is null when the handler has no provider.
		return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getName() : null;
	}

	@Override
	public String getUserKey() {
		return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getLoginDescription() : null;
	}

	@Override
	public byte[] getUserCertificate() {
		return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getLoginLogo() : null;
	}

}
