package welroren.secsignerext;

/**
 * Shows the evidence records kept for the verified document.
 */
public class EvidenceDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		buildStep(textArea(describeDocument(), 60, 10));
	}
}
