package welroren.secsignerext;

import java.text.SimpleDateFormat;

/**
 * Shows the verifier's version and release date in a text area of the given size.
 */
public class InfoDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final int columns;
	private final int rows;

	/**
	 * @param columns the width of the text area in characters
	 * @param rows the height of the text area in lines
	 */
	public InfoDialog(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public void initialize() {
		buildStep(textArea("SecSigner " + VersionInfo.getVersion() + "\n" + new SimpleDateFormat("yyyy-MM-dd").format(VersionInfo.releaseDate), this.columns, this.rows));
	}
}
