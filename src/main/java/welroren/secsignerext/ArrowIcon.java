package welroren.secsignerext;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The small marker image in front of a page's headings. The image comes either from a resource
 * base URL or from an {@link ImageResources} archive; without one it shows its text.
 */
public class ArrowIcon extends JLabel {
	private static final long serialVersionUID = 1L;
	private URL resourceBase;
	private ImageResources imageResources;

	public ArrowIcon() {
		super();
	}

	public void setResourceBase(URL resourceBase) {
		this.resourceBase = resourceBase;
	}

	public void setImage(String path) {
		final ImageIcon icon = ActionButton.loadIcon(this.resourceBase, path);
		if (null != icon) {
			setIcon(icon);
			setText(null);
		}
	}

	public void setImageResources(ImageResources imageResources) {
		this.imageResources = imageResources;
	}

	public void setImagePath(String path) {
		if (null == this.imageResources) {
			return;
		}
		final HttpContent content = this.imageResources.getEntry(path);
		if (null != content) {
			setIcon(new ImageIcon(content.getData()));
			setText(null);
		}
	}
}
