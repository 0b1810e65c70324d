/*
 * Stand-in for the SecSign ID app on a user's mobile device. It talks HTTPS to the server's mobile
 * port (settings mobileEnabled=true and mobilePort), whose connections the server's web requests
 * serve, at /rest/v2/MobileApp: it enrols itself as a device of a SecSign ID with the ID's restore
 * code (the secsignid and restorecode of the restore link) and keeps the device secret the server
 * answers; with it, it fetches the ID's pending authentication session and confirms or denies it,
 * as the app's user would after looking at the access pass. No push, no access pass choice.
 *
 *   java secsignapp.SecSignIdApp https://host:mobilePort trust.p12 password enrol  ID RESTORECODE
 *   java secsignapp.SecSignIdApp https://host:mobilePort trust.p12 password confirm|deny ID DEVICESECRET
 *
 * The key store (PKCS#12) holds the certificate the mobile port presents (keyStorePath).
 */
package secsignapp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecSignIdApp {

	private final String baseUrl;
	private final SSLSocketFactory tls;
	private final String secSignId;
	private String deviceSecret;

	public SecSignIdApp(String baseUrl, SSLSocketFactory tls, String secSignId, String deviceSecret) {
		this.baseUrl = baseUrl;
		this.tls = tls;
		this.secSignId = secSignId;
		this.deviceSecret = deviceSecret;
	}

	/** TLS that trusts the certificates of the key store. */
	public static SSLSocketFactory trusting(KeyStore store) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl.getSocketFactory();
	}

	/** Enrols this app as a device of the ID; returns the device secret the server gave it. */
	public String enrol(String restoreCode) throws IOException {
		String answer = send("POST", "Device", "restorecode=" + encode(restoreCode) + "&devicename=" + encode("SecSign ID app stand-in"));
		deviceSecret = field(answer, "devicesecret");
		return deviceSecret;
	}

	/** Fetches the ID's pending authentication session and confirms or denies it; returns the state the server answers. */
	public int answer(boolean confirm) throws IOException {
		String session = field(send("GET", "AuthSession", null), "authsessionid");
		return Integer.parseInt(field(send("POST", "AuthSession/" + session, "confirm=" + confirm), "authsessionstate"));
	}

	private String send(String method, String path, String form) throws IOException {
		String credentials = "secsignid=" + encode(secSignId) + (deviceSecret == null ? "" : "&devicesecret=" + encode(deviceSecret));
		String query = form == null ? "?" + credentials : "";
		HttpsURLConnection con = (HttpsURLConnection) new URL(baseUrl + "/rest/v2/MobileApp/" + path + query).openConnection();
		con.setSSLSocketFactory(tls);
		con.setRequestMethod(method);
		con.setRequestProperty("Accept", "application/json");
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write((credentials + "&" + form).getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException(method + " " + path + " answered " + status + ": " + body);
			}
			return body;
		}
	}

	private static String field(String json, String name) throws IOException {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		if (!m.find()) {
			throw new IOException("The answer has no " + name + ": " + json);
		}
		return m.group(1);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			store.load(in, args[2].toCharArray());
		}
		boolean enrol = "enrol".equals(args[3]);
		SecSignIdApp app = new SecSignIdApp(args[0], trusting(store), args[4], enrol ? null : args[5]);
		System.out.println(enrol ? "device secret: " + app.enrol(args[5])
				: "authentication session state: " + app.answer("confirm".equals(args[3])));
	}
}
