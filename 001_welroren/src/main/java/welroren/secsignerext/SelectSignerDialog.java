package welroren.secsignerext;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose the signer whose signature of the document is verified. With preselect on,
 * the first signer is chosen without asking.
 */
public class SelectSignerDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private boolean preselect = true;

	public void setPreselect(boolean preselect) {
		this.preselect = preselect;
	}

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new BorderLayout());
		content.add(new JLabel(this.preselect ? "Der erste Unterzeichner wird geprüft." : "Unterzeichner wählen:"), BorderLayout.NORTH);
		content.add(textArea(describeDocument(), 60, 8), BorderLayout.CENTER);
		buildStep(content);
	}
}
