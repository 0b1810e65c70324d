/*
 * Checks the SOAP format in both directions. ObjectUtils.toSoapRequest turns a login request into
 * a complete HTTP POST whose request line and Host header come from the target URL, and
 * SoapRequestParser.parse must rebuild the same request type and fields from its body. In reverse,
 * a login response written by SoapRequestParser.toSoap is parsed as XML and mapped back by
 * ObjectUtils.fromXml; the angle brackets in its message must be escaped and restored intact.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIRequest;

/**
 * The SOAP format of the SecPKI client (AbstractSecPkiClient) against the server's SoapRequestParser.
 */
class SecPkiSoapClientTest {

	@Test
	void serverReadsTheClientsRequestAndClientReadsTheServersResponse() throws Exception {
		LoginRequest request = new LoginRequest();
		request.setSessionId(42);
		request.setOrgShortName("org1");
		byte[] http = ObjectUtils.toSoapRequest(request, "https://pki.example:8443/SOAP");
		String text = new String(http, StandardCharsets.UTF_8);
		assertTrue(text.startsWith("POST /SOAP HTTP/1.1\r\nHost: pki.example:8443\r\n"), text);
		// The char index found in the UTF-8 text serves as a byte offset, which holds as long as
		// the head is ASCII; head keeps the separator, body starts just after it.
		int bodyStart = text.indexOf("\r\n\r\n") + 4;
		byte[] head = Arrays.copyOf(http, bodyStart);
		byte[] body = Arrays.copyOfRange(http, bodyStart, http.length);
		// The declared length must equal the body's byte count, not its char count.
		assertTrue(text.contains("Content-Length: " + body.length + "\r\n"));

		SecPKIRequest parsed = SoapRequestParser.parse(body, body.length, request.getRequestName(),
				InetAddress.getLoopbackAddress(), "UTF-8", head);
		assertEquals(LoginRequest.class, parsed.getClass());
		assertEquals(42, ((LoginRequest) parsed).getSessionId());
		assertEquals("org1", parsed.getOrgShortName());

		String soap = SoapRequestParser.toSoap(new LoginResponse(1013, "no <match>"));
		// The Body element is asked, through getChild(null), for the response element within it,
		// which fromXml then maps onto LoginResponse.
		XmlElement responseElement = XmlParser.parse(soap.getBytes(StandardCharsets.UTF_8)).getChild("Body").getChild(null);
		LoginResponse response = (LoginResponse) ObjectUtils.fromXml(LoginResponse.class, responseElement);
		assertEquals(1013, response.getStatusCode());
		assertEquals("no <match>", response.getStatusMsg());
	}
}
