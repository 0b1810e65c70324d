package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * The verification step: shows the document to verify and leads to its details, the OCSP
 * information, the document itself and the certificate selection.
 */
public class VerifySignatureDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new BorderLayout());
		content.add(textArea(describeDocument(), 60, 8), BorderLayout.CENTER);
		final JPanel links = new JPanel(new GridLayout(0, 2, 5, 5));
		links.add(linkButton("Details", "VerifySigDetail"));
		links.add(linkButton("OCSP", "DlgOCSP"));
		links.add(linkButton("Dokument anzeigen", "DlgShowDocument"));
		links.add(linkButton("Zertifikat", "DlgSelectCert"));
		links.add(linkButton("Info", "Info"));
		content.add(links, BorderLayout.SOUTH);
		buildStep(content);
	}
}
