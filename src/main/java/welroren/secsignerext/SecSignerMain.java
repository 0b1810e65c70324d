package welroren.secsignerext;

import javax.swing.SwingUtilities;

/**
 * Starts the desktop signer: {@code java welroren.secsignerext.SecSignerMain}. The application reads
 * its settings from its configuration folder and its resource JAR SecSigner.jar (trusted
 * certificates, images) from its installation folder, the working folder or the class path, and
 * opens the first dialog of its verifier wizard, from which a PDF is verified or signed with a soft key.
 */
public class SecSignerMain {

	public static void main(String[] args) throws Exception {
		final SecSignerApplication app = new SecSignerApplication();
		app.init();
		final VerifierModel model = new VerifierModel(new SignerResources(new DefaultStyleFactory(app.storage(), null), app.getSettings()));
		model.setApplication(app);
		SwingUtilities.invokeLater(() -> new WizardDialogRouter(model).createDialog("DlgInitVerifier").setVisible(true));
	}
}
