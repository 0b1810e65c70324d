package welroren.secsignerext;

import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * First step of the verifier when it is started on its own: the user chooses the document from a
 * file (or goes to drop it). The file's bytes become the model's document and enable the next
 * step, its verification, as well as showing it and signing it.
 */
public class InitVerifierDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel fileLabel = new JLabel("Kein Dokument gewählt");
	private JButton showButton;
	private JButton signButton;

	@Override
	public void initialize() {
		getModel().setStartedFromInitVerifier(true);
		final JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JButton chooseButton = new JButton("Dokument wählen...");
		chooseButton.addActionListener(e -> chooseDocument());
		content.add(chooseButton);
		content.add(this.fileLabel);
		this.showButton = linkButton("Dokument anzeigen", "ShowDocFromInit");
		this.signButton = linkButton("Signieren...", "DlgShowDokumentSelectSigner");
		content.add(this.showButton);
		content.add(this.signButton);
		content.add(linkButton("Ablegen...", "DlgDragAndDrop"));
		buildStep(content);
		setNextEnabled(null != getModel().getDocument());
	}

	@Override
	protected void setNextEnabled(boolean enabled) {
		super.setNextEnabled(enabled);
		if (null != this.showButton) {
			this.showButton.setEnabled(enabled);
			this.signButton.setEnabled(enabled);
		}
	}

	private void chooseDocument() {
		final JFileChooser chooser = new JFileChooser();
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(this)) {
			return;
		}
		final File file = chooser.getSelectedFile();
		try {
			getModel().setDocument(Files.readAllBytes(file.toPath()));
			this.fileLabel.setText(file.getName());
			setNextEnabled(true);
		} catch (IOException x) {
			Logger.error(x, "Cannot read the document " + file);
		}
	}

	@Override
	public void setNextDialog(String nextDialog) {
		super.setNextDialog(nextDialog);
		setNextEnabled(null != getModel() && null != getModel().getDocument());
	}
}
