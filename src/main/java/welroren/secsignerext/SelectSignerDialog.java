package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose the signer that signs the document: a soft key (PKCS#12 file), whose
 * password the Decrypt dialog asks for. The signed PDF can be saved and is then verified. The
 * text shows the signatures the document already has. With preselect on, the label says that the
 * first signer is checked.
 */
public class SelectSignerDialog extends VerifierDialog {

	private static final long serialVersionUID = 1L;

	private boolean preselect = true;
	private final JLabel keyLabel = new JLabel("Kein Schlüssel gewählt");
	private final JLabel statusLabel = new JLabel(" ");
	private final JButton signButton = new JButton("Signieren");
	private File keyFile;

	public void setPreselect(boolean preselect) {
		this.preselect = preselect;
	}

	@Override
	public void initialize() {
		final JPanel content = new JPanel(new BorderLayout());
		content.add(new JLabel(this.preselect ? "Der erste Unterzeichner wird geprüft." : "Unterzeichner wählen:"), BorderLayout.NORTH);
		content.add(textArea(describeDocument(), 60, 8), BorderLayout.CENTER);
		final JPanel key = new JPanel(new BorderLayout(5, 0));
		final JButton chooseButton = new JButton("Schlüssel (PKCS#12) wählen...");
		chooseButton.addActionListener(e -> chooseKey());
		this.signButton.addActionListener(e -> sign());
		this.signButton.setEnabled(false);
		key.add(chooseButton, BorderLayout.WEST);
		key.add(this.keyLabel, BorderLayout.CENTER);
		key.add(this.signButton, BorderLayout.EAST);
		final JPanel south = new JPanel(new GridLayout(2, 1));
		south.add(key);
		south.add(this.statusLabel);
		content.add(south, BorderLayout.SOUTH);
		buildStep(content);
	}

	private void chooseKey() {
		final JFileChooser chooser = new JFileChooser();
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(this)) {
			return;
		}
		this.keyFile = chooser.getSelectedFile();
		this.keyLabel.setText(this.keyFile.getName());
		this.signButton.setEnabled(null != getModel().getDocument());
	}

	/**
	 * Asks for the key's password, signs the model's document with the key, offers to save the
	 * signed PDF and shows its verification; a refusal (e.g. a wrong password) stays here with its
	 * reason.
	 */
	private void sign() {
		final DecryptDialog dialog = (DecryptDialog) getRouter().createDialog("Decrypt");
		dialog.setVisible(true);
		final String password = dialog.getPassword();
		if (null == password) {
			return;
		}
		try {
			getModel().signDocument(this.keyFile.getPath(), password, null);
		} catch (ServiceException | IOException x) {
			Logger.error(x, "Cannot sign with the key " + this.keyFile);
			this.statusLabel.setText("Nicht signiert: " + (x instanceof ServiceException && 422 == ((ServiceException) x).getErrorCode()
					? "Das Passwort öffnet den Schlüssel nicht." : x.getMessage()));
			return;
		}
		final JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File("signiert.pdf"));
		chooser.setDialogTitle("Signiertes Dokument speichern");
		if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(this)) {
			try {
				FileUtil.writeBytes(chooser.getSelectedFile(), getModel().getDocument());
			} catch (IOException x) {
				Logger.error(x, "Cannot write the signed document " + chooser.getSelectedFile());
				this.statusLabel.setText("Nicht gespeichert: " + x.getMessage());
				return;
			}
		}
		final WizardDialog target = getRouter().createDialog("DlgVerifySignature");
		dispose();
		target.setVisible(true);
	}
}
