package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button of the desktop pages that shows an image loaded relative to a resource base (and another
 * one under the mouse) instead of its text, when the image can be found. Without the image it stays
 * a plain text button.
 */
public class ActionButton extends JButton {
	private static final long serialVersionUID = 1L;
	private URL resourceBase;

	public ActionButton() {
		super();
	}

	public ActionButton(String text) {
		super(text);
	}

	/**
	 * @param resourceBase the URL the image paths are resolved against; null leaves text only.
	 */
	public void setResourceBase(URL resourceBase) {
		this.resourceBase = resourceBase;
	}

	public void setImage(String path) {
		final ImageIcon icon = loadIcon(this.resourceBase, path);
		if (null != icon) {
			setIcon(icon);
			setText(null);
			setBorderPainted(false);
			setContentAreaFilled(false);
		} else if (StringUtil.isNullOrEmpty(getText())) {
			setText(getActionCommand());
		}
	}

	public void setRolloverImage(String path) {
		final ImageIcon icon = loadIcon(this.resourceBase, path);
		if (null != icon) {
			setRolloverIcon(icon);
			setRolloverEnabled(true);
		}
	}

	/**
	 * @return the image at path below base, or null if base is unset or the image cannot be read.
	 */
	static ImageIcon loadIcon(URL base, String path) {
		if (null == base || null == path) {
			return null;
		}
		try {
			final ImageIcon icon = new ImageIcon(new URL(base, path));
			return icon.getIconWidth() > 0 ? icon : null;
		} catch (MalformedURLException e) {
			Logger.logWarning("Bad image path " + path + ": " + e.getMessage());
			return null;
		}
	}
}
