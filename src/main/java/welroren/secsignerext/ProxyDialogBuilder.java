package welroren.secsignerext;

import java.awt.Window;

import welroren.http.TCPHostPort;

/**
 * Creates the dialog asking the user for the name and password of an HTTP proxy.
 */
public interface ProxyDialogBuilder {

	/**
	 * @param parentWindow the window the dialog is modal to, or null.
	 * @param proxy the proxy asking for the password.
	 * @param realm the prompt of the proxy, shown to the user.
	 * @return the dialog, not shown yet.
	 */
	ProxyPasswordDialog build(Window parentWindow, TCPHostPort proxy, String realm);
}
