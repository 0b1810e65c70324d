/*
 * Renders a certificate as an HTML page through CertInfoPage, with the extra HTML placed before
 * the closing tags, and returns a fixed page when there is no certificate.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import org.junit.jupiter.api.Test;

class CertInfoPageTest {

	@Test
	void certificatePageIsWrappedInTheHtmlFramework() throws Exception {
		KeyPair ca = TestCerts.rsaKey();
		KeyPair user = TestCerts.rsaKey();
		// Issued with serial 4711, which the page must show as SN=4711.
		byte[] der = TestCerts.issue("CN=Jane Doe", user.getPublic(), "CN=Example Root", ca.getPrivate(), false, 4711, 30);

		String page = new CertInfoPage().renderCertPage(der, "<p>extra</p>");
		assertTrue(page.startsWith("<html><body>issuer="), page);
		assertTrue(page.contains("SN=4711<br>"), page);
		assertTrue(page.endsWith("<p>extra</p></body></html>"), page);
		// With no certificate and no extra HTML, a fixed message page is returned.
		assertEquals("<html><body>Keine Informationen verf&uuml;gbar</body></html>", new CertInfoPage().renderCertPage(null, null));
	}
}
