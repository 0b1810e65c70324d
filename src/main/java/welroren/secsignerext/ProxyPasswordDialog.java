package welroren.secsignerext;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import welroren.http.TCPHostPort;

/**
 * A modal dialog asking the user for the name and password of an HTTP proxy.
 */
public class ProxyPasswordDialog {

	private final Window parentWindow;
	private final TCPHostPort proxy;
	private final String realm;
	private String user;
	private String password;

	/**
	 * @param parentWindow the window the dialog is modal to, or null.
	 * @param proxy the proxy asking for the password.
	 * @param realm the prompt of the proxy, shown to the user.
	 */
	public ProxyPasswordDialog(Window parentWindow, TCPHostPort proxy, String realm) {
		this.parentWindow = parentWindow;
		this.proxy = proxy;
		this.realm = realm;
	}

	/**
	 * Shows the dialog and waits until the user closes it. If the user cancels, name and password are null.
	 */
	public void show() {
		final JTextField userField = new JTextField(20);
		final JPasswordField passwordField = new JPasswordField(20);
		final JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel("The proxy " + proxy + " asks for a password" + (null == realm ? "." : ": " + realm)));
		panel.add(new JLabel("User name:"));
		panel.add(userField);
		panel.add(new JLabel("Password:"));
		panel.add(passwordField);
		final int answer = JOptionPane.showConfirmDialog(parentWindow, panel, "Proxy authentication",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (JOptionPane.OK_OPTION == answer) {
			user = userField.getText();
			password = new String(passwordField.getPassword());
		} else {
			user = null;
			password = null;
		}
	}

	/** The user name entered, or null if the user cancelled. */
	public String getUser() {
		return user;
	}

	/** The password entered, or null if the user cancelled. */
	public String getPassword() {
		return password;
	}
}
