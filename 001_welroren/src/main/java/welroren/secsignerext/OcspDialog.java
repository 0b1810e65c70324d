package welroren.secsignerext;

/**
 * Shows the OCSP information on the signer's certificate of the verified document.
 */
public class OcspDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		buildStep(textArea(describeDocument(), 60, 10));
	}
}
