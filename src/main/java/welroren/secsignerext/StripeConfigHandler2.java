/*
 * Manages the organisation's Stripe payment configuration through StripeService; the read, update
 * and delete handlers each require payment in the licence (503 otherwise) and a data right (403
 * otherwise). A read loads the config and returns the four keys masked, an environment label and
 * two feature flags, or placeholder texts when nothing is stored, plus the organisation's base
 * URL; getEmptyHtml fills these into an HTML pattern. An update validates key prefixes, builds a
 * new StripeConfig from the supplied keys, the chosen environment and licence-limited flags, saves
 * it and then evicts the cache. A delete only switches the stored environment to live or test.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.StripeConfig;

public class StripeConfigHandler2 extends RestRequest {

	private static final Set<Integer> ALLOWED_STRIPE_METHODS = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_STRIPE_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		if (!aReq.getLicence().isPaymentEnabled()) {
			Logger.logError("Payment is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new RestException("Payment not enabled on the server.", 503);
		}

		final String dr = "welroren.secsignid.rest.v2.StripeConfiguration.getSettings";
		if (!hasDataRight(dr)) { throw new RestException("User " + serverSession.getUserName() + " is not allowed to get the Stripe settings", 403); }

		final StripeConfig config = ServiceLocator.getInstance().getService(StripeService.class).loadConfig(getOrgId());

		if (config != null) {
			// keys are only returned masked
			result.put("stripeApiKeyTest", config.getStripeApiKeyTest() != null ? "sk_test_" + StringUtil.abbreviate(config.getStripeApiKeyTest(), 3, false, '*', 6) : "Not set");
			result.put("stripeApiKeyLive", config.getStripeApiKeyLive() != null ? "sk_live_" + StringUtil.abbreviate(config.getStripeApiKeyLive(), 3, false, '*', 6) : "Not set");
			result.put("webHookKeyTest", config.getWebHookKeyTest() != null ? "whsec_" + StringUtil.abbreviate(config.getWebHookKeyTest(), 3, false, '*', 6) : "Not set");
			result.put("webHookKeyLive", config.getWebHookKeyLive() != null ? "whsec_" + StringUtil.abbreviate(config.getWebHookKeyLive(), 3, false, '*', 6) : "Not set");

			// A null liveEnv is shown as disabled; liveEnvValue holds the short code and liveEnv
			// the label.
			if (config.getLiveEnv() == null) {
				result.put("liveEnvValue", "disabled");
				result.put("liveEnv", "Stripe is disabled");
			}
			else if (config.getLiveEnv().booleanValue()) {
				result.put("liveEnvValue", "live");
				result.put("liveEnv", "Live Environment");
			}
			else {
				result.put("liveEnvValue", "test");
				result.put("liveEnv", "Test Environment");
			}

			result.put("userContEnabled", config.getUserContEnabled());
			result.put("invoiceEnabled", config.getInvoiceEnabled());
		}
		else {
			result.put("stripeApiKeyTest", "No Secret Key is set");
			result.put("stripeApiKeyLive", "No Secret Key is set");
			result.put("webHookKeyTest", "No WebHook Secret is set");
			result.put("webHookKeyLive", "No WebHook Secret is set");
			result.put("liveEnv", "Stripe is disabled");
			result.put("userContEnabled", "false");
			result.put("invoiceEnabled", "false");

		}
		result.put("baseurl", AppUrls.getBaseUrlByOrgId(getOrgId()));
	}

	@Override
	protected void handleUpdate(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		if (!aReq.getLicence().isPaymentEnabled()) {
			Logger.logError("Payment is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new RestException("Payment not enabled on the server.", 503);
		}

		final String dr = "welroren.secsignid.rest.v2.StripeConfiguration.changeSettings";
		if (!hasDataRight(dr)) { throw new RestException("User " + serverSession.getUserName() + " is not allowed to change the Stripe settings", 403); }

		final String stripeApiKeyTest = getStringFirst("stripeApiKeyTest");
		final String stripeApiKeyLive = getStringFirst("stripeApiKeyLive");
		final String webHookKeyTest = getStringFirst("webHookKeyTest");
		final String webHookKeyLive = getStringFirst("webHookKeyLive");
		final String liveEnvStr = getStringFirst("liveEnv");
		final Boolean userContEnabled = getBooleanFirst("userContEnabled");
		final Boolean invoiceEnabled = getBooleanFirst("invoiceEnabled");

		// Each supplied key must start with its prefix after trimming, e.g. " sk_test_abc" passes
		// while "pk_test_abc" or an empty value gives 400; all four checks run before anything is
		// built, so a bad key stops the update before any save.
		if (stripeApiKeyTest != null && !stripeApiKeyTest.trim().startsWith("sk_test_")) { throw new RestException("Can't update Stripe config because the Test API key does not start with 'sk_test_' as expected", 400); }

		if (stripeApiKeyLive != null && !stripeApiKeyLive.trim().startsWith("sk_live_")) { throw new RestException("Can't update Stripe config because the Live API key does not start with 'sk_live_' as expected", 400); }

		if (webHookKeyTest != null && !webHookKeyTest.trim().startsWith("whsec_")) { throw new RestException("Can't update Stripe config because the WebHook Test Secret key does not start with 'whsec_' as expected", 400); }

		if (webHookKeyLive != null && !webHookKeyLive.trim().startsWith("whsec_")) { throw new RestException("Can't update Stripe config because the WebHook Live Secret key does not start with 'whsec_' as expected", 400); }

		Logger.logSevere("Updating Stripe Config");

		final StripeConfig config = new StripeConfig();
		config.setOrgId(getOrgId());

		// Only keys present in the request are set, trimmed; keys not sent stay null on the new
		// config.
		if (stripeApiKeyTest != null && !stripeApiKeyTest.trim().isEmpty()) {
			config.setStripeApiKeyTest(stripeApiKeyTest.trim());
		}

		if (stripeApiKeyLive != null && !stripeApiKeyLive.trim().isEmpty()) {
			config.setStripeApiKeyLive(stripeApiKeyLive.trim());
		}

		if (webHookKeyTest != null && !webHookKeyTest.trim().isEmpty()) {
			config.setWebHookKeyTest(webHookKeyTest.trim());
		}

		if (webHookKeyLive != null && !webHookKeyLive.trim().isEmpty()) {
			config.setWebHookKeyLive(webHookKeyLive.trim());
		}

		config.setSelectedAttributes(new String[] { "liveEnv" });

		// Any liveEnvStr other than "live" or "test" in any letter case, including a missing
		// field, leaves liveEnv null.
		Boolean liveEnv = null;

		if ("live".equalsIgnoreCase(liveEnvStr)) {
			liveEnv = Boolean.TRUE;
		}
		else if ("test".equalsIgnoreCase(liveEnvStr)) {
			liveEnv = Boolean.FALSE;
		}

		config.setLiveEnv(liveEnv);

		// A flag the licence does not allow is forced to false whatever the request asks; an
		// allowed flag takes the request value, which may be null.
		if (aReq.getLicence().isUserContAllowed()) {
			config.setUserContEnabled(userContEnabled);
		}
		else {
			config.setUserContEnabled(Boolean.FALSE);
		}
		if (aReq.getLicence().isInvoicingAllowed()) {
			config.setInvoiceEnabled(invoiceEnabled);
		}
		else {
			config.setInvoiceEnabled(Boolean.FALSE);
		}

		try {
			ServiceLocator.getInstance().getService(StripeService.class).saveConfig(config);
		}
		catch (ServiceException | SQLException e) {
			throw new RestException("Can't update Stripe config", 500, e);
		}

		evictCache();
	}

	@Override
	protected void handleDelete(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		if (!aReq.getLicence().isPaymentEnabled()) {
			Logger.logError("Payment is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new RestException("Payment not enabled on the server.", 503);
		}

		final String dr = "welroren.secsignid.rest.v2.StripeConfiguration.changeSettings";
		if (!hasDataRight(dr)) { throw new RestException("User " + serverSession.getUserName() + " is not allowed to change the Stripe settings", 403); }

		// The environment comes from the first URL parameter; an unrecognised value is only logged
		// and the request completes without saving anything.
		final String liveEnvStr = getParamAt(0);

		try {
			if ("live".equalsIgnoreCase(liveEnvStr)) {
				ServiceLocator.getInstance().getService(StripeService.class).saveLiveEnv(getOrgId(), true);
			}
			else if ("test".equalsIgnoreCase(liveEnvStr)) {
				ServiceLocator.getInstance().getService(StripeService.class).saveLiveEnv(getOrgId(), false);
			}
			else {
				Logger.logError("Unknown stripe config " + liveEnvStr);
			}
		}
		catch (SQLException | ServiceException e) {
			throw new RestException("Can't delete Stripe config", 500, e);
		}
	}

	@Override
	public StringBuilder getEmptyHtml() {
		StringBuilder html = getPattern("pattern/pattern_stripe_config.html");
		StringUtil.replacePatterns(html, toStringMap(result));

		return html;
	}
}
