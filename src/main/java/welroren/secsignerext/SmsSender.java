package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.SmsProvConfig;

/**
 * Sends SMS for one org through its SMS provider. Two REST gateways are spoken: WebSMS (bearer
 * access token, JSON) and Nexmo (API key with a signature made with the request signature
 * secret, form post). The gateway's base URL comes from the server configuration (smsGatewayUrl).
 */
public class SmsSender {

	public static final Long WEBSMS = 1L;
	public static final Long NEXMO = 2L;

	/** WebSMS status codes for an accepted message. */
	private static final List<Object> WEBSMS_OK = Arrays.asList(2000L, 2001L);

	private final SmsProvConfig config;
	private final String gatewayUrl;
	private final Long orgId;
	private final Long userIdId;
	private final int timeoutMillis;

	/**
	 * @param config     the org's provider settings
	 * @param gatewayUrl base URL of the gateway, from ServerConfig.getSmsGatewayUrl
	 * @param orgId      org the SMS is sent for
	 * @param userIdId   user the SMS is sent to, or null
	 */
	public SmsSender(@NotNull SmsProvConfig config, @NotNull String gatewayUrl, @NotNull Long orgId, Long userIdId,
			int timeoutMillis) {
		this.config = config;
		this.gatewayUrl = gatewayUrl.endsWith("/") ? gatewayUrl.substring(0, gatewayUrl.length() - 1) : gatewayUrl;
		this.orgId = orgId;
		this.userIdId = userIdId;
		this.timeoutMillis = timeoutMillis;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * The provider to use: the configured type, else the one whose credentials are set.
	 */
	public Long getProviderType() throws ServiceException {
		if (config.getSmsProviderTypeId() != null) {
			return config.getSmsProviderTypeId();
		}
		if (!StringUtil.isBlank(config.getWebSmsAccessToken())) {
			return WEBSMS;
		}
		if (!StringUtil.isBlank(config.getNexmoApiKey()) && !StringUtil.isBlank(config.getNexmoReqSigSecret())) {
			return NEXMO;
		}
		throw new ServiceException("No SMS provider is configured for org " + orgId + ".");
	}

	/**
	 * Sends the message and returns the gateway's id for it. A refused message or an unreachable
	 * gateway throws.
	 */
	public String send(@NotNull SmsMessage message) throws ServiceException {
		Long provider = getProviderType();
		String number = normalizeNumber(message.getPhoneNumber());
		String messageId;
		try {
			if (WEBSMS.equals(provider)) {
				messageId = sendWebSms(number, message.getText());
			} else if (NEXMO.equals(provider)) {
				messageId = sendNexmo(number, message.getText());
			} else {
				throw new ServiceException("Unknown SMS provider type " + provider + " for org " + orgId + ".");
			}
		} catch (IOException | JsonParseException e) {
			throw new ServiceException("Sending SMS to " + maskNumber(number) + " failed: " + e.getMessage(), e);
		}
		message.delivered(provider, messageId);
		Logger.logInfo("SMS to " + maskNumber(number) + " accepted by gateway " + provider + " as " + messageId);
		return messageId;
	}

	private String sendWebSms(String number, String text) throws IOException, JsonParseException, ServiceException {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("recipientAddressList", Arrays.asList(Long.valueOf(number)));
		body.put("messageContent", text);
		if (!StringUtil.isBlank(config.getSenderNameOrNmbr())) {
			body.put("senderAddress", config.getSenderNameOrNmbr());
		}
		if (config.getWebSmsMaxSmsPerMsg() != null) {
			body.put("maxSmsPerMessage", config.getWebSmsMaxSmsPerMsg());
		}
		Map<String, Object> answer = post(gatewayUrl + "/rest/smsmessaging/text", "application/json",
				JsonWriter.toJson(body), "Bearer " + config.getWebSmsAccessToken());
		Object status = answer.get("statusCode");
		if (!(status instanceof Number) || !WEBSMS_OK.contains(((Number) status).longValue())) {
			throw new ServiceException("WebSMS refused the SMS: " + status + " " + answer.get("statusMessage"));
		}
		return String.valueOf(answer.get("transferId"));
	}

	private String sendNexmo(String number, String text) throws IOException, JsonParseException, ServiceException {
		Map<String, String> params = new TreeMap<>();
		params.put("api_key", config.getNexmoApiKey());
		params.put("from", StringUtil.isBlank(config.getSenderNameOrNmbr()) ? "SecSign" : config.getSenderNameOrNmbr());
		params.put("to", number);
		params.put("text", text);
		params.put("type", "unicode");
		params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
		params.put("sig", nexmoSignature(params, config.getNexmoReqSigSecret()));
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			form.append(form.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		Map<String, Object> answer = post(gatewayUrl + "/sms/json", "application/x-www-form-urlencoded",
				form.toString(), null);
		Object messages = answer.get("messages");
		if (!(messages instanceof List) || ((List<?>) messages).isEmpty()) {
			throw new ServiceException("Nexmo gave no message status.");
		}
		for (Object m : (List<?>) messages) {
			Map<?, ?> part = (Map<?, ?>) m;
			if (!"0".equals(String.valueOf(part.get("status")))) {
				throw new ServiceException("Nexmo refused the SMS: " + part.get("status") + " " + part.get("error-text"));
			}
		}
		return String.valueOf(((Map<?, ?>) ((List<?>) messages).get(0)).get("message-id"));
	}

	/**
	 * Nexmo's request signature: "&name=value" for each parameter in name order ('&' and '=' in
	 * values replaced by '_'), followed by the secret, MD5 in lower-case hex.
	 */
	static String nexmoSignature(Map<String, String> params, String secret) {
		StringBuilder sb = new StringBuilder();
		new TreeMap<>(params).forEach((k, v) -> {
			if (!"sig".equals(k)) {
				sb.append('&').append(k).append('=').append(v.replace('&', '_').replace('=', '_'));
			}
		});
		sb.append(secret);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> post(String url, String contentType, String body, String authorization)
			throws IOException, JsonParseException, ServiceException {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		try {
			http.setConnectTimeout(timeoutMillis);
			http.setReadTimeout(timeoutMillis);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			http.setRequestProperty("Accept", "application/json");
			if (authorization != null) {
				http.setRequestProperty("Authorization", authorization);
			}
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = http.getResponseCode();
			String answer = read(code >= 400 ? http.getErrorStream() : http.getInputStream());
			if (code / 100 != 2) {
				throw new ServiceException("SMS gateway answered HTTP " + code + ": " + StringUtil.truncate(answer, 200));
			}
			return JsonParser.forText(answer).toMap();
		} finally {
			http.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			is.transferTo(buf);
			return buf.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Digits only, international form without "+" or "00" (e.g. "+49 170 1234567" gives
	 * "491701234567").
	 */
	static String normalizeNumber(String number) throws ServiceException {
		String digits = number.replaceAll("[^0-9]", "");
		if (number.trim().startsWith("00") || digits.startsWith("00")) {
			digits = digits.substring(2);
		}
		if (digits.length() < 6) {
			throw new ServiceException("Not a mobile phone number: " + number);
		}
		return digits;
	}

	private static String maskNumber(String number) {
		return number.length() <= 4 ? "****" : "****" + number.substring(number.length() - 4);
	}

	/**
	 * Adds org and user to a history row. The user is left out when the org's history settings
	 * anonymise entries.
	 */
	public void fillUserDetails(SmsHistory smsHistory, RemSigHstryConf configuration, Connection connection) {
		smsHistory.setOrgId(orgId);
		boolean anonymous = configuration != null && Boolean.TRUE.equals(configuration.getAnonymizationEnabled());
		if (!anonymous) {
			smsHistory.setUserIdId(userIdId);
		}
	}
}
