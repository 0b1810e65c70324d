package welroren.secsignerext;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the password that decrypts the soft key the document is signed with. OK or Enter
 * closes it with the password; closing it otherwise gives none.
 */
public class DecryptDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final JPasswordField passwordField = new JPasswordField(20);
	private boolean confirmed;

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT));
		content.add(new JLabel("Passwort:"));
		content.add(this.passwordField);
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> confirm());
		this.passwordField.addActionListener(e -> confirm());
		content.add(okButton);
		buildStep(content);
	}

	private void confirm() {
		this.confirmed = true;
		dispose();
	}

	/** The password entered, or null if the dialog was closed without OK. */
	public String getPassword() {
		return this.confirmed ? new String(this.passwordField.getPassword()) : null;
	}
}
