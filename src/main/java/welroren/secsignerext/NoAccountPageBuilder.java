/*
 * Builds the no-account HTML page from the localized prefix and suffix of a named page. It puts
 * certificate issuer, serial number and subject between them, and the account name after a marker
 * in both parts.
 */
package welroren.secsignerext;

class NoAccountPageBuilder extends LocalizedPages {

	/**
	 * Inserts the name plus '~~~' right after the first marker, so 'a/~~~applyForAccount~~~b' with
	 * 'bob' becomes 'a/~~~applyForAccount~~~bob~~~b'. A null name, a missing marker or a marker at
	 * index 0 leaves the page unchanged.
	 */
	private static String insertAccountName(String page,
			String accountName) {
		if (null == accountName) {
			return page;
		}
		String key = "/~~~applyForAccount~~~";
		int i;
		if (0 < (i = page.indexOf(key))) {
			i += key.length();
			return page.substring(0, i) + accountName + "~~~" + page.substring(i);
		}
		return page;
	}

	public String buildNoAccountPage(String pageName, byte[] signCert, String accountName) {
		String[] pageStrings = super.getPage(pageName);
		String prefix = pageStrings[0];
		String suffix = pageStrings[1];
		String certInfo;
		try {
			X509Cert cert = new X509Cert(signCert);
			certInfo = "issuer=" + StringUtil.encodeUmlautEntities(cert.getIssuer().toString()) 
					+ "<br>SN=" + StringUtil.encodeUmlautEntities(cert.getSerialNumber().toString()) 
					+ "<br>subject=" + StringUtil.encodeUmlautEntities(cert.getSubject().toString())
					+ "<br>";
		} catch (Exception ex) {
			// Any exception while reading the certificate is only logged as a warning, and the
			// page then shows a fixed entity-encoded placeholder.
			Logger.logWarning("Cannot parse login cert to enrich the no-account HTML page: " + ex);
			certInfo = "&lt;Keine Informationen verf&uuml;gbar&gt;";
		}
		return insertAccountName(prefix, accountName) + certInfo + insertAccountName(suffix, accountName);
	}
}
