/*
 * Reads and writes the organisation's SMS provider settings through SmsProvConfigService, with
 * separate data rights for reading and updating. A read copies the stored config fields into
 * result, which getEmptyHtml then fills into an HTML pattern. An update requires SMS in the
 * licence, builds a fresh SmsProvConfig from request fields for the current organisation and hands
 * it to the save call. Deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.user.bo.SmsProvConfig;

public class SmsProviderSettingsHandler extends RestRequest {

	private static final Set<Integer> ALLOWED_SMS_METHODS = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_SMS_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext aReq, Connection aConn) throws RestException {
		// Reads take no URL parameters; the settings loaded are always those of the caller's
		// organisation.
		if (hasUrlParams()) { throw wrongParameterCount(); }

		final String dr = "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings";
		if (!hasDataRight(dr)) { throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get SMS provider configuration.", 403); }

		try {
			SmsProvConfig config = ServiceLocator.getInstance().getService(SmsProvConfigService.class).loadSmsProvConfig(getOrgId());

			result.put("webSmsAccessToken", config.getWebSmsAccessToken());
			result.put("nexmoApiKey", config.getNexmoApiKey());
			result.put("nexmoReqSigSecret", config.getNexmoReqSigSecret());
			result.put("senderNameOrNmbr", config.getSenderNameOrNmbr());
			result.put("webSmsMaxSmsPerMsg", config.getWebSmsMaxSmsPerMsg());
		}
		catch (Exception e) {
			throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get SMS Provider Settings.", 403, e);
		}
	}

	@Override
	protected void handleUpdate(RequestContext aReq, Connection aConn) throws ServiceException, RestException {
		// A missing SMS licence flag throws ServiceException here, not a RestException with a
		// status code as in the read path.
		final RequestContext context = RequestContext.current();

		boolean loadSmsMsgActivation = !context.getLicence().isSmsEnabled();
		if (loadSmsMsgActivation) {
			throw new ServiceException("Can't change SMS provider because SMS is not enabled in the licence");
		}

		if (!hasDataRight("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings")) {
			throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update SMS provider settings.", 403);
		}

		String webSmsAccessToken = getStringFirst("webSmsAccessToken");
		String nexmoApiKey = getStringFirst("nexmoApiKey");
		String nexmoReqSigSecret = getStringFirst("nexmoReqSigSecret");
		final String senderNameOrNmbr = getStringFirst("senderNameOrNmbr");
		final String webSmsMaxSmsPerMsg = getStringFirst("webSmsMaxSmsPerMsg");

		// secrets are only logged as present or absent
		Logger.logSevere("Updating SMS Provider Settings: webSmsAccessToken=" + (webSmsAccessToken != null) + " nexmoApiKey=" + (nexmoApiKey != null)
				+ " nexmoReqSigSecret=" + (nexmoReqSigSecret != null) + " senderNameOrNmbr=" + senderNameOrNmbr);

		try {
			// A new object is filled instead of the stored one, so a field missing from the
			// request is null in what is passed to the save call; trimToNull also turns blank
			// input into null.
			final SmsProvConfig config = new SmsProvConfig();
			config.setOrgId(getOrgId());
			config.setWebSmsAccessToken(StringUtil.trimToNull(webSmsAccessToken));
			config.setNexmoApiKey(StringUtil.trimToNull(nexmoApiKey));
			config.setNexmoReqSigSecret(StringUtil.trimToNull(nexmoReqSigSecret));
			config.setSenderNameOrNmbr(StringUtil.trimToNull(senderNameOrNmbr));
			// This value is not trimmed before parsing. "3" gives 3L, but " 3" or non-numeric text
			// throws NumberFormatException, which is caught below as a 400.
			config.setWebSmsMaxSmsPerMsg(webSmsMaxSmsPerMsg != null ? Long.valueOf(webSmsMaxSmsPerMsg) : null);

			ServiceLocator.getInstance().getService(SmsProvConfigService.class).saveSmsProvConfig(config, getOrgId());
		}
		catch (NumberFormatException e) {
			throw new RestException("Invalid value for webSmsMaxSmsPerMsg.", 400, e);
		}
		catch (Exception e) {
			throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update SMS Settings.", 403, e);
		}
	}

	@Override
	protected void handleDelete(RequestContext aReq, Connection aConn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder getEmptyHtml() {
		// The page placeholders are replaced from the string form of result, so it shows whatever
		// handleRequest put there.
		StringBuilder html = getPattern("pattern/pattern_smsprovidersettings.html");
		StringUtil.replacePatterns(html, toStringMap(result));
		return html;
	}
}
