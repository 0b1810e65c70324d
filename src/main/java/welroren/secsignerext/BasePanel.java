package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Base of the signer's dialog panels: a content panel for the items and an area below them, both
 * placed by layoutArea. Items registered for a wizard step are shown bold while that step is
 * selected.
 */
public abstract class BasePanel extends DialogPanel {

	private static final long serialVersionUID = 1L;

	/** Holds the panel's items. */
	protected final JPanel contentPanel = new JPanel();
	/** The area below the items; shown when layoutArea is asked to. */
	protected final JPanel areaPanel = new JPanel();
	/** The y at which the items end, within the content panel. */
	protected int menuBottom;

	private final Map<Integer, ArrowIcon> stepButtons = new TreeMap<Integer, ArrowIcon>();
	private int selectedStep;
	private final boolean opaque;
	private final boolean bordered;

	/**
	 * @param selectedStep the wizard step shown as selected
	 * @param opaque whether the panel paints its background
	 * @param bordered whether the content panel has a line border
	 */
	protected BasePanel(int selectedStep, boolean opaque, boolean bordered) {
		this.selectedStep = selectedStep;
		this.opaque = opaque;
		this.bordered = bordered;
	}

	/** The model all dialogs share. */
	public VerifierModel getContext() {
		return getModel();
	}

	/** The text with the given id from the error and text catalog. */
	protected String getText(int id) {
		return ErrorCatalog.getText(id);
	}

	/**
	 * Empties the panel and prepares the content panel; subclasses add their items after calling it.
	 */
	@Override
	public void buildLayout() {
		removeAll();
		this.contentPanel.removeAll();
		this.areaPanel.removeAll();
		this.stepButtons.clear();
		this.menuBottom = 0;
		setOpaque(this.opaque);
		this.contentPanel.setLayout(null);
		this.contentPanel.setOpaque(this.opaque);
		this.contentPanel.setBorder(this.bordered ? BorderFactory.createLineBorder(Color.gray) : null);
		this.areaPanel.setLayout(null);
		this.areaPanel.setOpaque(this.opaque);
		add(this.contentPanel);
		add(this.areaPanel);
	}

	/**
	 * Places the content panel at the top, centred, as high as its items, and the area from areaTop
	 * to the bottom of the panel.
	 *
	 * @param areaTop the y at which the area below the items starts
	 * @param itemsHeight the height of the items
	 * @param showArea whether the area is shown
	 */
	protected void layoutArea(int areaTop, int itemsHeight, boolean showArea) {
		int itemsWidth = 0;
		for (int i = 0; i < this.contentPanel.getComponentCount(); i++) {
			itemsWidth = Math.max(itemsWidth, this.contentPanel.getComponent(i).getX() + this.contentPanel.getComponent(i).getWidth());
		}
		this.contentPanel.setBounds(Math.max(0, (getWidth() - itemsWidth) / 2), 0, itemsWidth, itemsHeight);
		this.areaPanel.setBounds(0, areaTop, getWidth(), Math.max(0, getHeight() - areaTop));
		this.areaPanel.setVisible(showArea);
		showStep(this.selectedStep);
	}

	/**
	 * Registers the item that stands for a wizard step.
	 */
	protected void registerButton(int step, ArrowIcon button) {
		this.stepButtons.put(step, button);
		markButton(button, step == this.selectedStep);
	}

	/**
	 * Marks the item of the given step as the current one; a step without item marks none.
	 */
	public void showStep(int step) {
		this.selectedStep = step;
		for (Map.Entry<Integer, ArrowIcon> e : this.stepButtons.entrySet()) {
			markButton(e.getValue(), e.getKey() == step);
		}
	}

	public int getSelectedStep() {
		return this.selectedStep;
	}

	private static void markButton(ArrowIcon button, boolean selected) {
		final Font f = button.getFont();
		if (null != f) {
			button.setFont(f.deriveFont(selected ? Font.BOLD : Font.PLAIN));
		}
	}
}
