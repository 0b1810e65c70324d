package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.ParseException;

import javax.swing.JPanel;

/**
 * The details of the verified document in a text area of the given size, with a link to its
 * evidence records.
 */
public class VerifySigDetailDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final int columns;
	private final int rows;

	/**
	 * @param columns the width of the text area in characters
	 * @param rows the height of the text area in lines
	 */
	public VerifySigDetailDialog(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new BorderLayout());
		content.add(textArea(describeDocument(), this.columns, this.rows), BorderLayout.CENTER);
		final JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT));
		links.add(linkButton("Beweisdaten", "DlgEvidence"));
		content.add(links, BorderLayout.SOUTH);
		buildStep(content);
	}

	/** The signer's subject and issuer, the signing time, description and location and the digest. */
	@Override
	protected void describeSignature(PdfDssEditor pdf, int i, StringBuilder sb) throws ParseException {
		sb.append("  Inhaber: ").append(pdf.getSignerSubject(i)).append('\n');
		sb.append("  Aussteller: ").append(pdf.getSignerIssuer(i)).append('\n');
		sb.append("  Zeitpunkt: ").append(pdf.getSigningTime(i)).append('\n');
		sb.append("  Beschreibung: ").append(null == pdf.getSignerDescription(i) ? "-" : pdf.getSignerDescription(i)).append('\n');
		sb.append("  Ort: ").append(null == pdf.getLocation(i) ? "-" : pdf.getLocation(i)).append('\n');
		sb.append("  Hashverfahren: ").append(pdf.getSignerDigest(i).getName()).append('\n');
	}
}
