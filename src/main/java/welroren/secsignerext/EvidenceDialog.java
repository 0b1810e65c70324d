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

	/** The time stamp, CRLs and OCSP responses the signature carries as evidence of its validity. */
	@Override
	protected void describeSignature(PdfDssEditor pdf, int i, StringBuilder sb) {
		sb.append("  Zeitstempel: ").append(pdf.getRevisionDss(i).isTimestampPresent(0) ? "vom " + pdf.getRevisionDss(i).getTimestampTime(0) : "keiner")
				.append('\n');
		sb.append("  Sperrlisten: ").append(pdf.getCrlResponses(i).length).append('\n');
		sb.append("  OCSP-Antworten: ").append(pdf.getContentHashes(i).length).append('\n');
	}
}
