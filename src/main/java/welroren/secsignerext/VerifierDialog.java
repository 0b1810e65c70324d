package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
		this.backButton.setEnabled(null != previousDialog);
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

	/**
	 * What the application's verification finds in the model's document: for each signature its
	 * signer, whether the signature holds over its byte range and whether the signer's certificate is
	 * valid (chained to a trusted certificate of the application at the signing time), followed by
	 * what {@link #describeSignature} adds; a note if there is no document or no signature.
	 */
	protected String describeDocument() {
		final byte[] doc = getModel().getDocument();
		if (null == doc) {
			return "Kein Dokument gewählt.";
		}
		final StringBuilder sb = new StringBuilder();
		try {
			final PdfDssEditor pdf = new PdfDssEditor(doc);
			try {
			for (int i = 0; i < pdf.getSignerInfoCount(); i++) {
				final List<ValidationMessage> messages = new ArrayList<>();
				final boolean holds = pdf.verifySignatureWithPolicy(i, null, null, true, false, messages);
				final List<String> errors = new ArrayList<>();
				final Date time = null == pdf.getSigningTime(i) ? new Date() : pdf.getSigningTime(i);
				final boolean certValid = ChainValidator.VALID == getModel().getApplication().getProcessor(null, null)
						.validate(pdf.getSignerCertificate(i), time, errors, new ArrayList<>(), true, true, false, false);
				sb.append("Signatur ").append(i + 1).append(": ").append(pdf.getSignerName(i)).append('\n');
				sb.append("  Signatur: ").append(holds ? "gültig, das Dokument ist seit der Signatur unverändert" : "UNGÜLTIG " + messages)
						.append('\n');
				sb.append("  Zertifikat: ").append(certValid ? "gültig" : "nicht gültig " + errors).append('\n');
				describeSignature(pdf, i, sb);
			}
			} finally {
				pdf.release();
			}
		} catch (PdfSignatureException x) {
			return "Das Dokument enthält keine gültige PDF-Signatur" + (-9 == x.getReason() ? "." : ": " + x.getMessage());
		} catch (ParseException | SamlException x) {
			return "Die Signatur kann nicht geprüft werden: " + x.getMessage();
		}
		return sb.toString();
	}

	/** Appends what the dialog shows of the signature at index i besides signer and validity. */
	protected void describeSignature(PdfDssEditor pdf, int i, StringBuilder sb) throws ParseException {
	}
}
