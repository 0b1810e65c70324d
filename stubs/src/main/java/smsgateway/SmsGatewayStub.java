/*
 * Stand-in for the outside SMS gateways (WebSMS and Nexmo REST APIs) that SmsSender talks to.
 * It listens on a loopback port (the server's smsGatewayUrl points at it), accepts
 * POST /rest/smsmessaging/text (WebSMS: JSON body, bearer access token) and POST /sms/json
 * (Nexmo: form body with api_key and an MD5 request signature), checks the credentials it was
 * given, keeps every accepted message and answers as the real gateways do. Nothing is sent on.
 */
package smsgateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGatewayStub implements AutoCloseable {

	/** One accepted SMS. */
	public static final class Received {
		public final String gateway;
		public final String to;
		public final String text;
		public final String sender;

		Received(String gateway, String to, String text, String sender) {
			this.gateway = gateway;
			this.to = to;
			this.text = text;
			this.sender = sender;
		}
	}

	private final HttpServer server;
	private final String webSmsToken;
	private final String nexmoKey;
	private final String nexmoSecret;
	private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

	public SmsGatewayStub(int port, String webSmsToken, String nexmoKey, String nexmoSecret) throws IOException {
		this.webSmsToken = webSmsToken;
		this.nexmoKey = nexmoKey;
		this.nexmoSecret = nexmoSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/smsmessaging/text", this::webSms);
		server.createContext("/sms/json", this::nexmo);
		server.start();
	}

	/** Base URL to configure as smsGatewayUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Received> getReceived() {
		return new ArrayList<>(received);
	}

	private void webSms(HttpExchange ex) throws IOException {
		String body = read(ex.getRequestBody());
		if (!("Bearer " + webSmsToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			answer(ex, 401, "{\"statusCode\":4001,\"statusMessage\":\"invalid credentials\"}");
			return;
		}
		// Only the leading digits of the first address in recipientAddressList are kept, so a
		// message sent to several recipients is recorded once, for the first one; WebSMS itself
		// delivers to every address in the list.
		Matcher to = Pattern.compile("\"recipientAddressList\"\\s*:\\s*\\[\\s*\"?(\\d+)").matcher(body);
		Matcher text = Pattern.compile("\"messageContent\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		Matcher from = Pattern.compile("\"senderAddress\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		if (!to.find() || !text.find()) {
			answer(ex, 400, "{\"statusCode\":4002,\"statusMessage\":\"recipient or content missing\"}");
			return;
		}
		received.add(new Received("websms", to.group(1), unescape(text.group(1)), from.find() ? unescape(from.group(1)) : null));
		answer(ex, 200, "{\"statusCode\":2000,\"statusMessage\":\"OK\",\"transferId\":\"ws-" + received.size() + "\"}");
	}

	private void nexmo(HttpExchange ex) throws IOException {
		Map<String, String> params = new TreeMap<>();
		for (String pair : read(ex.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		StringBuilder signed = new StringBuilder();
		params.forEach((k, v) -> {
			if (!"sig".equals(k)) {
				signed.append('&').append(k).append('=').append(v.replace('&', '_').replace('=', '_'));
			}
		});
		signed.append(nexmoSecret);
		// A wrong api_key gets the same answer as a bad signature here (status 14, Invalid
		// Signature), whereas Nexmo reports status 4 for invalid credentials; the timestamp of a
		// signed request is not checked either, while Nexmo rejects one too far from its own
		// clock.
		if (!nexmoKey.equals(params.get("api_key")) || !md5(signed.toString()).equals(params.get("sig"))) {
			answer(ex, 200, "{\"message-count\":\"1\",\"messages\":[{\"status\":\"14\",\"error-text\":\"Invalid Signature\"}]}");
			return;
		}
		received.add(new Received("nexmo", params.get("to"), params.get("text"), params.get("from")));
		answer(ex, 200, "{\"message-count\":\"1\",\"messages\":[{\"to\":\"" + params.get("to")
				+ "\",\"message-id\":\"nx-" + received.size() + "\",\"status\":\"0\"}]}");
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String unescape(String json) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '\\' && i + 1 < json.length()) {
				char n = json.charAt(++i);
				switch (n) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the stand-in on the given port (default 8089) until the process ends. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String token = System.getProperty("webSmsAccessToken", "test-token");
		String key = System.getProperty("nexmoApiKey", "test-key");
		String secret = System.getProperty("nexmoReqSigSecret", "test-secret");
		System.out.println("SMS gateway stand-in at " + new SmsGatewayStub(port, token, key, secret).getUrl());
	}
}
