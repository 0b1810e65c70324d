/*
 * Stand-in for the shadow account endpoint of a remote signature provider (sign-me types 1 and 2)
 * that ShadowAccountRequest posts to. It listens on a loopback port (the provider's account host
 * in the RemoteSigProv row points at it, e.g. "http://127.0.0.1:<port>"), accepts POST on the
 * account path with HTTP basic authentication and a JSON body, keeps every accepted body and
 * answers 201; a provider set up without shadow account support answers 400 with the error code
 * "E001.000.01/040001", as the real provider does. Nothing is sent on.
 */
package remotesig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShadowAccountProviderStub implements AutoCloseable {

	private final HttpServer server;
	private final String authorization;
	private final boolean supportsShadowAccounts;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());

	public ShadowAccountProviderStub(int port, String accountPath, String user, String password,
			boolean supportsShadowAccounts) throws IOException {
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.supportsShadowAccounts = supportsShadowAccounts;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(accountPath, this::account);
		server.start();
	}

	/** The account host to store in the provider row. */
	public String getAccountHost() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The JSON bodies of the accepted requests. */
	public List<String> getReceived() {
		return new ArrayList<>(received);
	}

	private void account(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"POST".equals(ex.getRequestMethod())) {
			answer(ex, 405, "{\"code\":\"E001.000.00/000405\",\"message\":\"method not allowed\"}");
		} else if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			answer(ex, 401, "{\"code\":\"E001.000.00/000401\",\"message\":\"invalid credentials\"}");
		} else if (!supportsShadowAccounts) {
			answer(ex, 400, "{\"code\":\"E001.000.01/040001\",\"message\":\"shadow accounts are not supported\"}");
		} else {
			received.add(body);
			answer(ex, 201, "{\"accountId\":\"shadow-" + received.size() + "\"}");
		}
	}

	private static void answer(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
