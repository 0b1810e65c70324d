package welroren.secsignerext;

import java.awt.Frame;
import java.awt.Image;

import welroren.common.GeneralOptions;

/**
 * The signer's dialog for signing documents. The dialogs it opens (document view, file choice)
 * take its options and its style factory.
 */
public class DocSignDialog extends BaseDialog {

	private static final long serialVersionUID = 1L;

	private final GeneralOptions options;
	private final StyleFactory styleFactory;

	public DocSignDialog(Frame parent, String title, Image icon, GeneralOptions options, StyleFactory styleFactory) {
		super(parent, title, icon);
		this.options = options;
		this.styleFactory = styleFactory;
	}

	public GeneralOptions getOptions() {
		return this.options;
	}

	public StyleFactory getStyleFactory() {
		return this.styleFactory;
	}
}
