package welroren.secsignerext;

import javax.swing.JPanel;

/**
 * A panel shown inside a wizard dialog of the signer/verifier. It knows the router that builds the
 * dialogs and the model all dialogs share; buildLayout creates its components from them.
 */
public abstract class DialogPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private DialogRouter router;
	private VerifierModel model;

	public void setRouter(DialogRouter router) {
		this.router = router;
	}

	public DialogRouter getRouter() {
		return this.router;
	}

	public void setModel(VerifierModel model) {
		this.model = model;
	}

	public VerifierModel getModel() {
		return this.model;
	}

	/**
	 * Creates and places the panel's components; router and model are set before.
	 */
	public abstract void buildLayout();
}
