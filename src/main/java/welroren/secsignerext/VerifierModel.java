package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The state all wizard dialogs of the verifier share: the resources the panels are drawn with,
 * the height of the dialog panels, how the verification was started, the document and the
 * application that verifies and signs it.
 */
public class VerifierModel {

	/** The smallest panel height the step menu is laid out for. */
	public static final int MIN_PANEL_HEIGHT = 450;

	private final SignerResources resources;
	private int panelHeight = MIN_PANEL_HEIGHT;
	private boolean startedFromInitVerifier;
	private boolean closeOnFinish;
	private byte[] document;
	private SecSignerApplication application;

	public VerifierModel(SignerResources resources) {
		this.resources = resources;
	}

	public SignerResources getResources() {
		return this.resources;
	}

	/** The height of the dialogs' panels in pixels. */
	public int getPanelHeight() {
		return this.panelHeight;
	}

	public void setPanelHeight(int panelHeight) {
		this.panelHeight = panelHeight;
	}

	/** Whether the flow began at the DlgInitVerifier dialog, which is then the back target of later steps. */
	public boolean isStartedFromInitVerifier() {
		return this.startedFromInitVerifier;
	}

	public void setStartedFromInitVerifier(boolean startedFromInitVerifier) {
		this.startedFromInitVerifier = startedFromInitVerifier;
	}

	/** Whether the wizard closes itself once the verification has finished. */
	public boolean isCloseOnFinish() {
		return this.closeOnFinish;
	}

	/**
	 * Sets whether the wizard closes itself once the verification has finished. It can no longer be
	 * changed when the given verification has already finished.
	 */
	public void setCloseOnFinish(VerifierState state, boolean closeOnFinish) throws ServiceException {
		if (null != state && state.isFinished()) {
			throw new ServiceException("The verification has already finished.");
		}
		this.closeOnFinish = closeOnFinish;
	}

	/** The bytes of the document to verify; null before one was chosen. */
	public byte[] getDocument() {
		return this.document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	/** The application whose trusted certificates check the signatures and whose signer signs. */
	public SecSignerApplication getApplication() {
		return this.application;
	}

	public void setApplication(SecSignerApplication application) {
		this.application = application;
	}

	/**
	 * Opens the soft key (a PKCS#12 file and its password) as the application's signer and signs the
	 * model's PDF with it (PAdES, the signing description signText); the signed PDF becomes the
	 * model's document. A wrong password, or a key whose certificate the application does not
	 * accept, fails with the reason and leaves the document as it was.
	 */
	public void signDocument(final String keyFile, String password, String signText) throws ServiceException, IOException {
		this.application.initSigner(new SoftKeySigner.KeyFileSource() {
			public String getKeyFileName(int index) {
				return 0 == index ? keyFile : null;
			}

			public String getCertFileName(int index) {
				return null;
			}
		}, true, null, new SignOptions(password, new File(keyFile).getName()));
		try {
			final PdfDocument pdf = new PdfDocument(this.document);
			final byte[] covered = pdf.signDocument(0, new Date(), null, null, false);
			final CmsSignatureRequest request = (CmsSignatureRequest) this.application.createSignatureRequest(covered, null, signText, null,
					new HashUtils(), null, null, null, null, SignatureType.PADES, false, 0, null, null, null);
			request.sign();
			pdf.writeSignature(request.getSignature());
			this.document = pdf.getRawBytes();
		} catch (ParseException | PdfException x) {
			throw new ServiceException("The document cannot be signed as PDF: " + x.getMessage(), x);
		}
	}
}
