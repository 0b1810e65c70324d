package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * One step of the verifier's wizard: a modal dialog with the step menu panel on its left. It knows
 * the ids of the dialogs before and after it (null for none) and has the router build them.
 */
public abstract class WizardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private DialogRouter router;
	private VerifierModel model;
	private DialogPanel panel;
	private String nextDialog;
	private String previousDialog;
	private int step;

	protected WizardDialog() {
		super((Frame) null, true);
	}

	/**
	 * Creates the dialog's own components; router and model are set before.
	 */
	public abstract void initialize();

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
	 * Puts the step menu panel on the left of the dialog and marks the dialog's step in it.
	 */
	public void setPanel(DialogPanel panel) {
		if (null != this.panel) {
			getContentPane().remove(this.panel);
		}
		this.panel = panel;
		if (null != panel) {
			panel.setPreferredSize(new Dimension(206, panel.getHeight()));
			getContentPane().add(panel, BorderLayout.WEST);
			showStepInPanel();
		}
	}

	public DialogPanel getPanel() {
		return this.panel;
	}

	public void setNextDialog(String nextDialog) {
		this.nextDialog = nextDialog;
	}

	public String getNextDialog() {
		return this.nextDialog;
	}

	public void setPreviousDialog(String previousDialog) {
		this.previousDialog = previousDialog;
	}

	public String getPreviousDialog() {
		return this.previousDialog;
	}

	/** The wizard step (0 to 2) the dialog belongs to; -1 for dialogs outside the steps. */
	public void setStep(int step) {
		this.step = step;
		showStepInPanel();
	}

	public int getStep() {
		return this.step;
	}

	/**
	 * Closes this dialog and opens the next one; false if there is none.
	 */
	public boolean showNext() {
		return switchTo(this.nextDialog);
	}

	/**
	 * Closes this dialog and opens the previous one; false if there is none.
	 */
	public boolean showPrevious() {
		return switchTo(this.previousDialog);
	}

	private boolean switchTo(String name) {
		if (null == name || null == this.router) {
			return false;
		}
		final WizardDialog target = this.router.createDialog(name);
		if (null == target) {
			return false;
		}
		dispose();
		target.setVisible(true);
		return true;
	}

	private void showStepInPanel() {
		if (this.panel instanceof BasePanel) {
			((BasePanel) this.panel).showStep(this.step);
		}
	}
}
