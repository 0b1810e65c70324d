package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A step of the verifier's wizard with the buttons back, next and close below its content. Back
 * and next are enabled only when the dialog has a target in that direction.
 */
public abstract class VerifierDialog extends WizardDialog {

	private static final long serialVersionUID = 1L;

	private final JButton backButton = new JButton("< Zurück");
	private final JButton nextButton = new JButton("Weiter >");
	private final JButton closeButton = new JButton("Schließen");

	/**
	 * Puts the content in the middle of the dialog and the buttons below it.
	 */
	protected void buildStep(Component content) {
		getContentPane().setLayout(new BorderLayout());
		final JPanel center = new JPanel(new BorderLayout());
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(content, BorderLayout.CENTER);
		getContentPane().add(center, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		this.backButton.addActionListener(e -> showPrevious());
		this.nextButton.addActionListener(e -> onNext());
		this.closeButton.addActionListener(e -> dispose());
		buttons.add(this.backButton);
		buttons.add(this.nextButton);
		buttons.add(this.closeButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		updateButtons();
		setSize(720, Math.max(getModel().getPanelHeight(), VerifierModel.MIN_PANEL_HEIGHT) + 80);
		setLocationRelativeTo(null);
	}

	/**
	 * Goes to the next dialog; subclasses take over what the user entered first.
	 */
	protected void onNext() {
		showNext();
	}

	/** Enables or disables the next button, for steps that need an input first. */
	protected void setNextEnabled(boolean enabled) {
		this.nextButton.setEnabled(enabled && null != getNextDialog());
	}

	@Override
	public void setNextDialog(String nextDialog) {
		super.setNextDialog(nextDialog);
		updateButtons();
	}

	@Override
	public void setPreviousDialog(String previousDialog) {
		super.setPreviousDialog(previousDialog);
		updateButtons();
	}

	private void updateButtons() {
		this.backButton.setEnabled(null != getPreviousDialog());
		this.nextButton.setEnabled(null != getNextDialog());
	}

	/**
	 * A button that closes this dialog and opens the dialog with the given id, which leads back here
	 * through its own back target.
	 */
	protected JButton linkButton(String text, String dialogId) {
		final JButton button = new JButton(text);
		button.addActionListener(e -> {
			final WizardDialog target = getRouter().createDialog(dialogId);
			dispose();
			target.setVisible(true);
		});
		return button;
	}

	/** A read-only text area with the given text, scrolled. */
	protected static JScrollPane textArea(String text, int columns, int rows) {
		final JTextArea area = new JTextArea(text, rows, columns);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		return new JScrollPane(area);
	}

	/** The size and SHA-256 fingerprint of the model's document, one per line; a note if there is none. */
	protected String describeDocument() {
		final byte[] doc = getModel().getDocument();
		if (null == doc) {
			return "Kein Dokument gewählt.";
		}
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(doc);
			final StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return "Größe: " + doc.length + " Bytes\nSHA-256: " + sb;
		} catch (NoSuchAlgorithmException x) {
			return "Größe: " + doc.length + " Bytes";
		}
	}
}
