/*
 * Serves a FIDO conformance test page from a template. The template's sample site name is replaced
 * by the configured site name, or by a fixed default when none is set. Its sample base URL is
 * replaced by the organization's FIDO conformance REST endpoint. Only the first occurrence of each
 * sample string is replaced.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class FidoConformanceTestPage extends LoginPage {

	private String siteName;

	public FidoConformanceTestPage(String siteName, SecSignIdWebServerRequest request, Connection con) {
		super(request, "fido_conformance_test_interop_webapp.html", con);
		this.siteName = siteName;
	}

	@Override
	protected void fillPlaceholders(StringBuilder html) {
		String t = siteName;
		if (t == null || t.isEmpty())
			t = "Northwind Labs";
		String s = "EXAMPLE CORPORATION"; // replace by site name
		int i = html.indexOf(s);
		html.replace(i, i + s.length(), t);
		s = "https://webauthn.org"; // replace by base URL
		i = html.indexOf(s);
		html.replace(i, i + s.length(), UrlBuilder.of(request.getOrgId3()).appendPath("/rest/v2/FIDOConformanceTest").build());
	}
}
