package welroren.secsignerext;

import java.awt.Frame;
import java.awt.Window;

/**
 * Creates the message, question and wait dialogs the desktop signer shows over its host's window.
 * The dialogs are returned unshown.
 */
public class SignerDialogs {

	/** A message with an OK button. */
	public ConfirmDialog createMessageDialog(Window parent, String title, String message) {
		return place(new ConfirmDialog(frameOf(parent), title, message), parent);
	}

	/** A question with yes and no; isConfirmed tells the answer after the dialog closed. */
	public ConfirmDialog createConfirmDialog(Window parent, String title, String message) {
		return place(new ConfirmDialog(frameOf(parent), title, message, null, null, true), parent);
	}

	/**
	 * A message shown while the signer works. It does not block the caller; it is closed with
	 * setVisible(false).
	 */
	public ConfirmDialog createWaitDialog(Window parent, String message) {
		final ConfirmDialog dialog = new ConfirmDialog(frameOf(parent), message);
		dialog.setModal(false);
		return place(dialog, parent);
	}

	private static ConfirmDialog place(ConfirmDialog dialog, Window parent) {
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	/** The frame the window belongs to; null if it belongs to none. */
	private static Frame frameOf(Window window) {
		for (Window w = window; null != w; w = w.getOwner()) {
			if (w instanceof Frame) {
				return (Frame) w;
			}
		}
		return null;
	}
}
