package welroren.secsignerext;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Base of the signer's modal dialogs: titled, with an optional window icon, and able to find the
 * signing dialog it was opened from.
 */
public class BaseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parent the window the dialog is modal to
	 * @param title the dialog title
	 * @param icon the window icon; null keeps the parent's
	 */
	public BaseDialog(Dialog parent, String title, Image icon) {
		super(parent, title, true);
		setIcon(icon);
	}

	public BaseDialog(Frame parent, String title, Image icon) {
		super(parent, title, true);
		setIcon(icon);
	}

	private void setIcon(Image icon) {
		if (null != icon) {
			setIconImage(icon);
		}
	}

	/**
	 * The signing dialog this dialog was opened from, looking through its owners; null if none.
	 */
	public DocSignDialog getDocSignDialog() {
		for (Window w = getOwner(); null != w; w = w.getOwner()) {
			if (w instanceof DocSignDialog) {
				return (DocSignDialog) w;
			}
		}
		return null;
	}
}
