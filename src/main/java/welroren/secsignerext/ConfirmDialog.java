package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal message box of the desktop pages: either a message with an OK button, or a question with
 * a yes and a no button whose answer {@link #isConfirmed()} reports after the dialog closed.
 */
public class ConfirmDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private boolean confirmed;

	/** A message with an OK button. */
	public ConfirmDialog(Frame owner, String message) {
		this(owner, "Hinweis", message, null, null, false);
	}

	/** A message with a title and an OK button. */
	public ConfirmDialog(Frame owner, String title, String message) {
		this(owner, title, message, null, null, false);
	}

	/**
	 * @param yesText the label of the confirming button; null for the default.
	 * @param noText the label of the declining button; null for the default.
	 * @param question true shows yes and no, false only the OK button.
	 */
	public ConfirmDialog(Frame owner, String title, String message, String yesText, String noText, boolean question) {
		super(owner, title, true);
		final FormLabel text = new FormLabel();
		text.setText(message);
		text.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		final JButton yes = new JButton(null != yesText ? yesText : (question ? "Ja" : "OK"));
		yes.addActionListener((ActionEvent e) -> close(true));
		buttons.add(yes);
		if (question) {
			final JButton no = new JButton(null != noText ? noText : "Nein");
			no.addActionListener((ActionEvent e) -> close(false));
			buttons.add(no);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(420, 180);
		setLocationRelativeTo(owner);
		getRootPane().setDefaultButton(yes);
	}

	private void close(boolean answer) {
		this.confirmed = answer;
		setVisible(false);
		dispose();
	}

	/**
	 * @return true if the yes (or OK) button closed the dialog, false if no or the window's close.
	 */
	public boolean isConfirmed() {
		return this.confirmed;
	}
}
