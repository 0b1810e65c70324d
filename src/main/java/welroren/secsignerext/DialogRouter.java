package welroren.secsignerext;

/**
 * Builds the wizard dialogs of the signer/verifier by id and remembers the id of the dialog the
 * user is on, so a dialog opened on top (like Info) can lead back to it.
 */
public abstract class DialogRouter {

	/** The id of the dialog last built as a wizard step; null before the first. */
	protected String currentDialogName;

	/**
	 * Builds the dialog with the given id; null for a null id.
	 */
	public abstract WizardDialog createDialog(String name);

	public String getCurrentDialogName() {
		return this.currentDialogName;
	}
}
