/*
 * Stand-in for the SOAP API of a sign-me remote signature provider (types 1 and 2) that
 * SignMeApiSession talks to. It listens on a loopback port (the provider's API URL in the
 * RemoteSigProv points at it, e.g. "http://127.0.0.1:<port>/api"), checks HTTP basic
 * authentication, and answers the calls of a seal process: Login and LoginStep2 (the SHA-512 over
 * the salt and the partner password), CreateSignatureProcess, AuthorizeProcess and
 * AuthorizeProcessStep2 (a random challenge that the seal's key must sign, SHA256withRSA) and
 * GetSignatureProcess. Once authorized, every document of the process is signed with the seal's
 * remote key the stand-in was given (SHA256withRSA over the content). Nothing is sent on.
 */
package remotesig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignMeSoapProviderStub implements AutoCloseable {

	private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
	private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";

	/** A process: its documents, the seal that must authorize it, and whether it was. */
	private static final class Process {
		final List<String> names = new ArrayList<>();
		final List<byte[]> contents = new ArrayList<>();
		boolean authorized;
	}

	private final HttpServer server;
	private final String authorization;
	private final String partnerAccount;
	private final String partnerPassword;
	private final String sealId;
	private final PublicKey sealAuthKey;
	private final KeyPair sealKey;
	private final SecureRandom random = new SecureRandom();
	/** token -> what it was granted for: "salt:<b64>", "session", "challenge:<processId>:<b64>". */
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Process> processes = new HashMap<>();

	/**
	 * @param sealId the sign-me ID of the seal (identity number and certificate serial).
	 * @param sealAuthKey the public key of the seal's local sign unit, which authorizes processes.
	 * @param sealKey the seal's remote key the provider signs with.
	 */
	public SignMeSoapProviderStub(String path, String basicUser, String basicPin, String partnerAccount, String partnerPassword,
			String sealId, PublicKey sealAuthKey, KeyPair sealKey) throws IOException {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((basicUser + ":" + basicPin).getBytes(StandardCharsets.UTF_8));
		this.partnerAccount = partnerAccount;
		this.partnerPassword = partnerPassword;
		this.sealId = sealId;
		this.sealAuthKey = sealAuthKey;
		this.sealKey = sealKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(path, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new IllegalStateException("not authorized");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
					.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			Element request = firstElement(body);
			answer = answer(request.getLocalName(), request);
		} catch (Exception e) {
			status = 500;
			answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] bytes = (ENVELOPE_START + answer + ENVELOPE_END).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String name, Element request) throws Exception {
		if ("Login".equals(name)) {
			if (!partnerAccount.equals(text(request, "username"))) {
				throw new IllegalStateException("unknown account");
			}
			byte[] salt = randomBytes();
			return "<LoginResponse>" + grant("salt:" + b64(salt), b64(salt)) + "</LoginResponse>";
		}
		String granted = tokens.remove(text(request, "accessToken"));
		if (null == granted) {
			throw new IllegalStateException("invalid access token");
		}
		switch (name) {
		case "LoginStep2": {
			if (!granted.startsWith("salt:")) {
				throw new IllegalStateException("no login in progress");
			}
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			digest.update(Base64.getDecoder().decode(granted.substring(5)));
			digest.update(partnerPassword.getBytes(StandardCharsets.UTF_8));
			if (!MessageDigest.isEqual(digest.digest(), Base64.getDecoder().decode(text(request, "authenticationData")))) {
				throw new IllegalStateException("wrong password");
			}
			return "<LoginStep2Response>" + grant("session", null) + "</LoginStep2Response>";
		}
		case "CreateSignatureProcess": {
			session(granted);
			Process process = new Process();
			NodeList items = request.getElementsByTagNameNS("*", "itemsToBeProcessed");
			for (int i = 0; i < items.getLength(); i++) {
				process.names.add(text((Element) items.item(i), "name"));
				process.contents.add(Base64.getDecoder().decode(text((Element) items.item(i), "content")));
			}
			String id = "process-" + (processes.size() + 1);
			processes.put(id, process);
			tokens.put(text(request, "accessToken"), granted);
			return "<CreateSignatureProcessResponse>" + process(id, process) + "</CreateSignatureProcessResponse>";
		}
		case "AuthorizeProcess": {
			session(granted);
			String processId = text(request, "processId");
			if (!sealId.equals(text(request, "username")) || !processes.containsKey(processId)) {
				throw new IllegalStateException("unknown seal or process");
			}
			byte[] challenge = randomBytes();
			return "<AuthorizeProcessResponse>" + grant("challenge:" + processId + ":" + b64(challenge), b64(challenge))
					+ "</AuthorizeProcessResponse>";
		}
		case "AuthorizeProcessStep2": {
			if (!granted.startsWith("challenge:")) {
				throw new IllegalStateException("no authorization in progress");
			}
			String[] parts = granted.split(":");
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(sealAuthKey);
			verifier.update(Base64.getDecoder().decode(parts[2]));
			if (!verifier.verify(Base64.getDecoder().decode(text(request, "authenticationData")))) {
				throw new IllegalStateException("the challenge was not signed by the seal");
			}
			processes.get(parts[1]).authorized = true;
			return "<AuthorizeProcessStep2Response>" + grant("session", null) + "</AuthorizeProcessStep2Response>";
		}
		case "GetSignatureProcess": {
			session(granted);
			String id = text(request, "signatureProcessId");
			Process process = processes.get(id);
			if (null == process) {
				throw new IllegalStateException("unknown process");
			}
			tokens.put(text(request, "accessToken"), granted);
			return "<GetSignatureProcessResponse>" + process(id, process) + "</GetSignatureProcessResponse>";
		}
		default:
			throw new IllegalStateException("unsupported call " + name);
		}
	}

	private static void session(String granted) {
		if (!"session".equals(granted)) {
			throw new IllegalStateException("no session");
		}
	}

	private String process(String id, Process process) throws Exception {
		StringBuilder xml = new StringBuilder("<signatureProcess><signatureProcessId>").append(id).append("</signatureProcessId>");
		for (int i = 0; i < process.contents.size(); i++) {
			xml.append("<itemProcessingResults><name>").append(escape(process.names.get(i))).append("</name><state>");
			if (process.authorized) {
				Signature signer = Signature.getInstance("SHA256withRSA");
				signer.initSign(sealKey.getPrivate());
				signer.update(process.contents.get(i));
				xml.append("OK_UNVERIFIED</state><signedContent>").append(b64(signer.sign())).append("</signedContent>");
			} else {
				xml.append("REQUESTED</state>");
			}
			xml.append("</itemProcessingResults>");
		}
		return xml.append("</signatureProcess>").toString();
	}

	private String grant(String purpose, String authenticationData) {
		String token = b64(randomBytes());
		tokens.put(token, purpose);
		// The validity period given out here is never enforced; a token stays usable until a call
		// takes it from the map, however much time passes, while the provider itself refuses an
		// access token once its validity period has run out.
		return "<accessTokenGrant><accessToken>" + token + "</accessToken><validityPeriod>600000</validityPeriod>"
				+ (null == authenticationData ? "" : "<authenticationData>" + authenticationData + "</authenticationData>")
				+ "</accessTokenGrant>";
	}

	private byte[] randomBytes() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return bytes;
	}

	private static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static Element firstElement(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalStateException("empty SOAP body");
	}

	private static String text(Element parent, String localName) {
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		return 0 == list.getLength() ? null : list.item(0).getTextContent().trim();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
