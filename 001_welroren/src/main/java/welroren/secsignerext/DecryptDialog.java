package welroren.secsignerext;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the password that decrypts an encrypted document before it is verified.
 */
public class DecryptDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final JPasswordField passwordField = new JPasswordField(20);

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT));
		content.add(new JLabel("Passwort:"));
		content.add(this.passwordField);
		buildStep(content);
	}
}
