/*
 * Installs a file-list drop handler on a label that reads the first dropped file fully into the
 * shared model, shows its name and enables Next. The Next state is also recomputed when the step
 * is built and whenever the next dialog is set, so it follows whether the model already holds a
 * document.
 */
package welroren.secsignerext;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 * First step of the verifier: the user drops the signed document onto the dialog. The dropped
 * file's bytes become the model's document and enable the next step.
 */
public class DragAndDropDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel dropArea = new JLabel("Signiertes Dokument hier ablegen", SwingConstants.CENTER);

	@Override
	public void initialize() {
		this.dropArea.setBorder(BorderFactory.createDashedBorder(null, 2, 4));
		this.dropArea.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public boolean importData(TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}
				try {
					@SuppressWarnings("unchecked")
					final List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					// Only the first file of a multi-file drop is used; an empty list is refused.
					if (files.isEmpty()) {
						return false;
					}
					// A read failure jumps to the catch before the label or Next change, so the
					// model keeps its earlier document and the drop is rejected.
					getModel().setDocument(Files.readAllBytes(files.get(0).toPath()));
					dropArea.setText(files.get(0).getName());
					setNextEnabled(true);
					return true;
				} catch (IOException | java.awt.datatransfer.UnsupportedFlavorException x) {
					Logger.error(x, "Cannot read the dropped document.");
					return false;
				}
			}
		});
		buildStep(this.dropArea);
		// A document already in the model enables Next at once, without a new drop.
		setNextEnabled(null != getModel().getDocument());
	}

	@Override
	public void setNextDialog(String nextDialog) {
		super.setNextDialog(nextDialog);
		// The model may still be null here, which leaves Next disabled.
		setNextEnabled(null != getModel() && null != getModel().getDocument());
	}
}
