package welroren.secsignerext;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A named page of the administration console. The console ({@link SecSignerController}) calls
 * {@link #initComponents()} once when the page is added, and each time it shows the page
 * {@link #updateTitle()} and {@link #loadData()}; {@link #onHide()} when another page replaces it.
 * Every page has a header component, a back button (shown once the page asks for it) and a cancel
 * button (hidden until the page shows it).
 */
public class BasePage extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Shows the Mandant's name; each page places it. */
	protected JComponent headerComponent;
	private ActionButton backButton;
	private ActionButton cancelButton;
	private SecSignerController mainController;
	private String helpTopic;

	/**
	 * Called by the console when the page is added.
	 */
	void setMainController(SecSignerController mainController) {
		this.mainController = mainController;
	}

	/**
	 * Creates the header and the back and cancel buttons; pages extend this and lay out their own
	 * components.
	 */
	public void initComponents() {
		final JLabel header = new JLabel();
		header.setHorizontalAlignment(JLabel.RIGHT);
		this.headerComponent = header;
		add(this.headerComponent);
		this.backButton = new ActionButton("Zurück");
		this.backButton.setActionCommand("Zurück");
		this.backButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.backButton.setBounds(15, 470, 74, 18);
		this.backButton.addActionListener((ActionEvent e) -> goBack());
		this.backButton.setVisible(false);
		add(this.backButton);
		this.cancelButton = new ActionButton("Abbrechen");
		this.cancelButton.setActionCommand("Abbrechen");
		this.cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.cancelButton.setBounds(100, 470, 74, 18);
		this.cancelButton.setVisible(false);
		this.cancelButton.addActionListener((ActionEvent e) -> goBack());
		add(this.cancelButton);
		if (null != this.mainController) {
			this.backButton.setResourceBase(this.mainController.getResourceBase());
			this.backButton.setImage("gfx/b_zurueck_off.gif");
			this.backButton.setRolloverImage("gfx/b_zurueck_on.gif");
		}
	}

	/**
	 * Fills the page from the server; called each time the page is shown. The base page has no data.
	 */
	public void loadData() {
		refreshPage();
	}

	/**
	 * Sets the page's title texts; called each time the page is shown, before {@link #loadData()}.
	 */
	public void updateTitle() {
		updateHeader();
	}

	/**
	 * Puts the Mandant's name into the header component.
	 */
	public void updateHeader() {
		if (this.headerComponent instanceof JLabel && null != this.mainController
				&& null != this.mainController.getMandant()) {
			((JLabel) this.headerComponent).setText(this.mainController.getMandant().getName());
		}
		refreshView();
	}

	/**
	 * Called when another page replaces this one: restores the default cursor.
	 */
	public void onHide() {
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * @return false if the input may not be saved; the page has told the user why.
	 */
	public boolean validateInput() {
		return true;
	}

	/**
	 * Takes the page's input over into the controller.
	 *
	 * @return false if the input was not valid.
	 */
	public boolean applyChanges() {
		return validateInput();
	}

	public SecSignerController getMainController() {
		return this.mainController;
	}

	public SecSignerController getController() {
		return this.mainController;
	}

	/**
	 * @return the console's window; null while the console has none.
	 */
	public Frame getFrame() {
		return null == this.mainController ? null : this.mainController.getFrame();
	}

	public Frame getParentFrame() {
		return getFrame();
	}

	/**
	 * @return the page's back button, which is shown from now on (pages that do not ask for it have none).
	 */
	public ActionButton getBackButton() {
		this.backButton.setVisible(true);
		return this.backButton;
	}

	public JButton getCancelButton() {
		return this.cancelButton;
	}

	public void showPage(String name) {
		this.mainController.showPage(name);
	}

	public void goBack() {
		this.mainController.goBack();
	}

	public void refreshPage() {
		revalidate();
		repaint();
	}

	public void refreshView() {
		refreshPage();
	}

	/**
	 * @param helpTopic the topic the console's help shows for this page; shown as the header's tool tip.
	 */
	public void setHelpTopic(String helpTopic) {
		this.helpTopic = helpTopic;
		if (null != this.headerComponent) {
			this.headerComponent.setToolTipText(null == helpTopic ? null : "Hilfe: " + helpTopic);
		}
	}

	public String getHelpTopic() {
		return this.helpTopic;
	}

	/**
	 * @param what the input named for the message, e.g. "die minimale PIN Länge".
	 * @return false, after telling the user, if the text is empty.
	 */
	public boolean checkNotEmpty(String text, String what) {
		if (null != text && text.trim().length() > 0) {
			return true;
		}
		new ConfirmDialog(getFrame(), "Bitte geben Sie " + what + " ein. Danke.").setVisible(true);
		return false;
	}

	/**
	 * @param fieldName the field named for the message.
	 * @param field gets the focus when the text is no number.
	 * @return the number, or null, after telling the user, if the text is none.
	 */
	public Integer checkInteger(String text, String fieldName, JTextField field) {
		final Integer value = toInteger(text);
		if (null == value) {
			new ConfirmDialog(getFrame(), "Bitte geben Sie im Eingabefeld " + fieldName + " eine Zahl ein. Danke.")
					.setVisible(true);
			if (null != field) {
				field.requestFocus();
			}
		}
		return value;
	}

	/**
	 * @return the trimmed text as number, or null if it is none.
	 */
	public Integer toInteger(String text) {
		if (null == text) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
