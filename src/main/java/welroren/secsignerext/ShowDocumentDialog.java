package welroren.secsignerext;

import java.text.ParseException;

import javax.swing.JScrollPane;

/**
 * Shows the model's document page by page in a PDF view; a document that is no PDF is described
 * instead.
 */
public class ShowDocumentDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
		final byte[] doc = getModel().getDocument();
		if (null == doc) {
			buildStep(textArea(describeDocument(), 60, 8));
			return;
		}
		try {
			final PdfRendererPanel view = new PdfRendererPanel(doc);
			buildStep(new JScrollPane(view));
		} catch (ParseException | PdfException x) {
			Logger.error(x, "The document cannot be shown as PDF.");
			buildStep(textArea(describeDocument(), 60, 8));
		}
	}
}
