package welroren.secsignerext;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user look at the certificate the document was signed with.
 */
public class SelectCertDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new BorderLayout());
		content.add(new JLabel("Zertifikat wählen:"), BorderLayout.NORTH);
		content.add(textArea(describeDocument(), 60, 8), BorderLayout.CENTER);
		buildStep(content);
	}

	/** The certificates the signature carries: subject, issuer, serial number and validity period. */
	@Override
	protected void describeSignature(PdfDssEditor pdf, int i, StringBuilder sb) {
		for (X509Cert cert : pdf.getCertificates(i)) {
			sb.append("  - ").append(cert.getSubject().getName()).append("\n    Aussteller: ").append(cert.getIssuer().getName())
					.append("\n    Seriennummer: ").append(cert.getSerialNumber().toString(16)).append("\n    gültig von ")
					.append(cert.getNotBefore()).append(" bis ").append(cert.getNotAfter()).append('\n');
		}
	}
}
