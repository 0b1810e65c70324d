package welroren.secsignerext;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label for longer explanatory text that wraps inside its bounds.
 */
public class FormLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public FormLabel() {
		super();
		setVerticalAlignment(SwingConstants.TOP);
	}

	/**
	 * Plain text is wrapped by rendering it as HTML; text that already is HTML is kept as it is.
	 */
	@Override
	public void setText(String text) {
		if (null == text || text.regionMatches(true, 0, "<html>", 0, 6)) {
			super.setText(text);
			return;
		}
		super.setText("<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>") + "</html>");
	}
}
