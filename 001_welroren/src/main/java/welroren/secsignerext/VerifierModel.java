package welroren.secsignerext;

/**
 * The state all wizard dialogs of the verifier share: the resources the panels are drawn with,
 * the height of the dialog panels and how the verification was started.
 */
public class VerifierModel {

	/** The smallest panel height the step menu is laid out for. */
	public static final int MIN_PANEL_HEIGHT = 450;

	private final SignerResources resources;
	private int panelHeight = MIN_PANEL_HEIGHT;
	private boolean startedFromInitVerifier;
	private boolean closeOnFinish;
	private byte[] document;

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
}
