package welroren.secsignerext;

import welroren.common.GeneralOptions;

/**
 * The proxy authenticator of the desktop signer: the proxies of its user settings, of scProxy.conf in
 * its configuration folder or of the Windows registry (through the DLL of its installation folder),
 * asking for proxy passwords in a dialog over the host's window.
 */
public class HttpAuthenticator extends ProxyConfigAuthenticator {

	public HttpAuthenticator(SecSignerApplication application) {
		super(ProxyPasswordDialog::new, application.getParentWindow(), new GeneralOptions(application.getUserSettings()),
				application.getConfigDir(), application.installPath);
	}
}
