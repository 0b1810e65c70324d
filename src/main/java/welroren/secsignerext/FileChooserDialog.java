package welroren.secsignerext;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser for opening or saving, filtered by extensions given as "*.pdf;*.txt;".
 */
public class FileChooserDialog {

	/** Mode: choose a file to open. */
	public static final int OPEN = 0;
	/** Mode: choose where to save. */
	public static final int SAVE = 1;

	private final Window parent;
	private final JFileChooser chooser = new JFileChooser();
	private final int mode;
	private int result = JFileChooser.CANCEL_OPTION;

	/**
	 * @param parent the window the chooser is modal to
	 * @param title the chooser's title
	 * @param mode OPEN or SAVE
	 * @param extensions the accepted extensions, as "*.ext;" items; null or empty accepts all
	 */
	public FileChooserDialog(Window parent, String title, int mode, String extensions) {
		this.parent = parent;
		this.mode = mode;
		this.chooser.setDialogTitle(title);
		this.chooser.setDialogType(SAVE == mode ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
		if (null != extensions && !extensions.trim().isEmpty()) {
			final String[] exts = extensions.split(";");
			this.chooser.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					final String name = f.getName().toLowerCase();
					for (String e : exts) {
						final String ext = e.trim().replace("*", "").toLowerCase();
						if (!ext.isEmpty() && name.endsWith(ext)) {
							return true;
						}
					}
					return false;
				}

				@Override
				public String getDescription() {
					return extensions;
				}
			});
		}
	}

	/** Preselects the file name. */
	public void setFileName(String fileName) {
		this.chooser.setSelectedFile(new File(this.chooser.getCurrentDirectory(), new File(fileName).getName()));
	}

	/** Shows the chooser and waits for the user. */
	public void showDialog() {
		this.result = SAVE == this.mode ? this.chooser.showSaveDialog(this.parent) : this.chooser.showOpenDialog(this.parent);
	}

	/** JFileChooser.APPROVE_OPTION when the user chose a file. */
	public int getResult() {
		return this.result;
	}

	public File getSelectedFile() {
		return JFileChooser.APPROVE_OPTION == this.result ? this.chooser.getSelectedFile() : null;
	}
}
