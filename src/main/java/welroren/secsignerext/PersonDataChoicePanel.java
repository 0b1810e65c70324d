/*
 * Edits the preset choices for one person-data field as a scrollable column of text rows, each
 * with up, down and delete buttons. Row texts live in choiceTexts: refreshRows copies them into
 * the text fields, and syncFieldTexts copies typed edits back. Every edit action therefore syncs
 * first and refreshes last. loadData builds the rows from the controller's choices. Saving
 * validates, trims, maps the texts back onto PersonDataChoice objects by position and hands the
 * array to the controller; initComponents must run before loadData because the row buttons
 * register the listener it creates.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.user.bo.PersonDataChoice;

public class PersonDataChoicePanel extends BasePage {
	//----------------------------------------------------------------------
	// fields
	//----------------------------------------------------------------------
	ArrowIcon icon;
    JLabel headerLabel;
    JLabel spareLabel;
	/**
	 * Choices as last loaded or stored; they may be null when the field has no presets yet, and
	 * their objects are reused by row position when saving.
	 */
	private PersonDataChoice[] choices;
	/**
	 * Row texts by position. The array can have more slots than rowCount because addField grows it
	 * ahead and deleteRow leaves the old tail in place, so only the first rowCount entries count.
	 */
	private String[] choiceTexts;
    /**
     * Number of live rows; every loop over the row arrays stops here, not at the array length.
     */
    private int rowCount;
    JLabel sortLabel;
    JLabel deleteLabel;
    /**
     * The four widget arrays run in parallel and are indexed like choiceTexts. After a delete,
     * their slots at rowCount and beyond are null, and addRow refills such a slot before it grows
     * anything.
     */
    JTextField[] fields; 
    ActionButton[] upButtons;
    ActionButton[] downButtons;
    ActionButton[] deleteButtons;
    JPanel rowPanel;
    JScrollPane scrollPane;
	ActionButton extraButton;
	ActionButton saveButton;
	ActionButton addFieldButton;
	/**
	 * Shared by the save button, the add button and every row button; it dispatches by event
	 * source, so each new row button must register this same instance.
	 */
	private FieldActionListener actionListener;
	
	//----------------------------------------------------------------------
	// public constructors
	//----------------------------------------------------------------------
	/**
	 * Constructs an PersonDataChoicePanel.
	 */
	public PersonDataChoicePanel() {
		this.choiceTexts = StringUtil.emptyStrings;
		this.icon = new ArrowIcon();
        this.headerLabel = new JLabel();
        this.spareLabel = new JLabel();
        this.rowPanel = new JPanel();
        this.sortLabel = new JLabel();
        this.deleteLabel = new JLabel();
        this.scrollPane = new JScrollPane(this.rowPanel);
		this.extraButton = new ActionButton();
		this.saveButton = new ActionButton();
		this.addFieldButton = new ActionButton();
	}

	//----------------------------------------------------------------------
	// components management methods
	//----------------------------------------------------------------------
    @Override
    public void initComponents() {
		super.initComponents();
    	// With a null layout, every child is placed only by the explicit setBounds pixel
    	// coordinates below.
    	setLayout(null);
	    setBackground(new Color(241,245,245));
		setSize(630, 507);
        add(this.icon);
        this.icon.setBounds(0, 36, 13, 11);
        
        this.headerLabel.setText("Vorgaben");
	    this.headerLabel.setForeground(Color.black);
        this.headerLabel.setFont(new Font("Dialog", 1, 12));
        this.headerLabel.setBounds(15, 30, 500, 24);
        add(this.headerLabel);
        
        this.sortLabel.setText("Sort");
	    this.sortLabel.setForeground(Color.black);
        this.sortLabel.setFont(new Font("Dialog", 0, 10));
        this.sortLabel.setBounds(546, 8, 30, 16);
        this.deleteLabel.setText("Del");
	    this.deleteLabel.setForeground(Color.black);
        this.deleteLabel.setFont(new Font("Dialog", 0, 10));
        this.deleteLabel.setBounds(580, 8, 30, 16);
        this.rowPanel.setBackground(Color.white);
        // Placeholder height; loadData and refreshRows reset it from the row count.
        this.rowPanel.setPreferredSize(new Dimension(590, 300));
        this.rowPanel.setLayout(null);
        this.rowPanel.add(this.sortLabel);
        this.rowPanel.add(this.deleteLabel);
        this.scrollPane.setBounds(0, 60, 610, 400);
        add(this.scrollPane);
	    this.saveButton.setText("speichern");
	    this.saveButton.setActionCommand("Speichern");
	    this.saveButton.setContentAreaFilled(true);
	    this.saveButton.setOpaque(true);
	    this.saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.saveButton.setBounds(536, 467, 74, 18);
	    add(this.saveButton);
	    this.addFieldButton.setText("neues Feld");
        this.addFieldButton.setActionCommand("neues Feld");
        this.addFieldButton.setContentAreaFilled(true);
        this.addFieldButton.setOpaque(true);
        this.addFieldButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.addFieldButton.setBounds(200, 467, 74, 18);
        add(this.addFieldButton);
	    this.icon.setResourceBase(getMainController().getContext().getResourceBase());
	    this.icon.setImage("gfx/pfeil.gif");
      this.saveButton.setResourceBase(getMainController().getContext().getResourceBase());
      this.saveButton.setImage("gfx/b_speichern_off.gif");
      this.saveButton.setRolloverImage("gfx/b_speichern_on.gif");
      this.addFieldButton.setResourceBase(getMainController().getContext().getResourceBase());
      this.addFieldButton.setImage("gfx/b_newfield_off.gif");
      this.addFieldButton.setRolloverImage("gfx/b_newfield_on.gif"); 
      // Listener erzeugen
      this.actionListener = new FieldActionListener();
      this.saveButton.addActionListener(this.actionListener);
      this.addFieldButton.addActionListener(this.actionListener);
    }
	
	@Override
	public void updateTitle() {
		this.headerLabel.setText("Vorgaben für das Nutzerdatenfeld "
				+ "'" + getController().getPersonDataFieldName() + "': ");
		this.setHelpTopic("PersonData");
		refreshPage();
	}

	@Override
	public void loadData() {
		// loadChoices sets rowCount and choiceTexts, which the array sizes and the row loop below
		// depend on.
		loadChoices();
    	final Cursor c = getCursor();
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.fields = new JTextField[this.rowCount];
		this.upButtons = new ActionButton[this.rowCount];
		this.downButtons = new ActionButton[this.rowCount];
	    this.deleteButtons = new ActionButton[this.rowCount];
	    // Each row takes 30 pixels and the first 30 are kept for the Sort and Del captions, so 3
	    // rows give a panel 120 pixels high.
	    this.rowPanel.setPreferredSize(new Dimension(590, this.rowCount * 30 + 30));
	    this.rowPanel.setLayout(null);
	    for (int q = 0; q < this.rowCount; ++q) {
	    	createRowWidgets(q);
	    }
	    // The widgets are created empty; refreshRows fills their texts and decides which arrows
	    // show.
	    refreshRows();
		// Fokus auf den save-Button setzen
		this.saveButton.requestFocus();
		setCursor(c);
	}

	/**
	 * when adding a new row, you must always increase the rowCount, refresh the
	 * whole panel and apply new actionListener !!!
	 */
	private final void addRow() {
		// The arrays grow by exactly one slot and only when full, e.g. length 3 with rowCount 3
		// becomes length 4. After a delete the freed slot is still there, so no copy is needed.
		if (this.fields.length < this.rowCount + 1) {
			final JTextField[] newFields = new JTextField[this.rowCount + 1];
			final ActionButton[] newUpButtons = new ActionButton[this.rowCount + 1];
			final ActionButton[] newDownButtons = new ActionButton[this.rowCount + 1];
			final ActionButton[] newDeleteButtons = new ActionButton[this.rowCount + 1];
			System.arraycopy(this.fields, 0, newFields, 0, this.rowCount);
			System.arraycopy(this.upButtons, 0, newUpButtons, 0, this.rowCount);
			System.arraycopy(this.downButtons, 0, newDownButtons, 0, this.rowCount);
			System.arraycopy(this.deleteButtons, 0, newDeleteButtons, 0, this.rowCount);
			this.fields = newFields;
			this.upButtons = newUpButtons;
			this.downButtons = newDownButtons;
			this.deleteButtons = newDeleteButtons;
		}
		// The new row goes at index rowCount before the count is raised, so the following
		// refreshRows includes it. Its text is read from choiceTexts[rowCount], a slot that
		// addField makes sure exists.
		createRowWidgets(this.rowCount);
		this.rowCount++;
		refreshRows();
	}

	/**
	 * when a new row is created, you must always refresh the actionListener !!!
	 */
	private final void createRowWidgets(final int index) {
		// Row positions step down by 30 pixels: index 0 sits at y 30 and index 2 at y 90. The
		// field spans x 4 to 524, and the three buttons sit at x 538, 564 and 586 under the Sort
		// and Del captions.
		this.fields[index] = new JTextField();
	    this.fields[index].setHorizontalAlignment(SwingConstants.LEFT);
	    this.fields[index].setForeground(Color.black);
	    this.fields[index].setFont(new Font("Dialog", 0, 12));
	    this.fields[index].setBounds(4, 30 + 30*index, 520, 20);
	    this.rowPanel.add(this.fields[index]);
		
        this.upButtons[index] = new ActionButton();	
	    this.upButtons[index].setText("up");
	    this.upButtons[index].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.upButtons[index].setBounds(538, 30 + 30*(index), 20, 20);
	    // Without the shared listener, this button would not be found by the source comparison in
	    // FieldActionListener.
	    this.upButtons[index].addActionListener(this.actionListener);
	    this.upButtons[index].setResourceBase(getMainController().getContext().getResourceBase());
	    this.upButtons[index].setImage("gfx/b_up_off.gif");
	    this.upButtons[index].setRolloverImage("gfx/b_up_on.gif");
	    this.rowPanel.add(this.upButtons[index]);
	    
		this.downButtons[index] = new ActionButton();
		this.downButtons[index].setText("down");
	    this.downButtons[index].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.downButtons[index].setBounds(564, 30 + 30*index, 20, 20);
        this.downButtons[index].addActionListener(this.actionListener);
	    this.downButtons[index].setResourceBase(getMainController().getContext().getResourceBase());
	    this.downButtons[index].setImage("gfx/b_down_off.gif");
	    this.downButtons[index].setRolloverImage("gfx/b_down_on.gif");
	    this.rowPanel.add(this.downButtons[index]);
	    
		this.deleteButtons[index] = new ActionButton();
		this.deleteButtons[index].setText("del");
	    this.deleteButtons[index].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.deleteButtons[index].setBounds(586, 30 + 30*index, 20, 20);
        this.deleteButtons[index].addActionListener(this.actionListener);
	    this.deleteButtons[index].setResourceBase(getMainController().getContext().getResourceBase());
	    this.deleteButtons[index].setImage("gfx/b_del_off.gif");
	    this.deleteButtons[index].setRolloverImage("gfx/b_del_on.gif");
	    this.rowPanel.add(this.deleteButtons[index]);
	}

	/**
	 * when the rowCount has changed, you must always refresh the whole panel !!!
	 */
	private final void refreshRows() {
		for (int q = 0; q < this.rowCount; ++q) {
			// This overwrites whatever is in the field, so callers must sync typed text into
			// choiceTexts first or it is lost.
			this.fields[q].setText(this.choiceTexts[q]);
		    this.fields[q].setEditable(true);
			// The first row has no up arrow and the last has no down arrow, so moveUp and moveDown
			// never get an index past either end; a single row shows neither arrow.
			this.upButtons[q].setVisible(q > 0);
	        this.downButtons[q].setVisible(q < this.rowCount - 1);
		}		
		this.rowPanel.setPreferredSize(new Dimension(590, this.rowCount * 30 + 30));
        // Re-attaching the row panel to the viewport makes the scroll pane take up the new
        // preferred height.
        this.scrollPane.getViewport().removeAll();
        this.scrollPane.getViewport().add(this.rowPanel);		
	}
	
	public void loadChoices() {
		this.choices = getController().getPersonDataChoices();
		// A null result from the controller is treated as no choices.
		this.rowCount = null == this.choices ? 0 : this.choices.length;
	    this.choiceTexts = new String[this.rowCount];
	    for (int q = 0; q < this.rowCount; ++q) {
	    	final PersonDataChoice choice = this.choices[q];
	    	this.choiceTexts[q] = choice.getChoice();
	    }
	}
	
	private final void storeChoices() {
		List copy = null;
		// This is the count of choices as loaded, while rowCount is the edited row count; the two
		// loops below reconcile them by position.
		final int count = null == this.choices ? 0 : this.choices.length;
		int oldIndex;
		// alle bereits existierenden Stellen behandeln, ggf. löschen
		for (oldIndex = 0; oldIndex < count; ++oldIndex) {
			final PersonDataChoice choice = this.choices[oldIndex];
			// if old index is greater than row count, its a deleted element
			if (oldIndex < this.rowCount) {
				// Existing objects are matched to rows by index, not by identity. After a move or
				// delete, an object keeps its place and just takes the current text of that row.
				choice.setChoice(this.choiceTexts[oldIndex]);						
			} else {
				// Surplus objects are removed from the end. For example, 5 loaded choices and 3
				// rows remove index 3 twice, leaving the first three objects.
				if (null == copy) copy = copyChoiceList();
				// the list shrinks with each removal, so the first deleted position is removed each time
				copy.remove(this.rowCount);
			}
		}
		// zusätzliche Stellen behandeln, ggf. anlegen
		// old index must be the current count
		for (; oldIndex < this.rowCount; ++oldIndex) {
			// Only reached when rows were added; with 2 loaded choices and 4 rows, this appends
			// two new objects for texts 2 and 3.
			if (null == copy) copy = copyChoiceList();
			final PersonDataChoice choice = new PersonDataChoice();
			choice.setChoice(this.choiceTexts[oldIndex]);
			copy.add(choice);						
		}
		// When the count did not change, no copy is made and the existing array keeps its objects,
		// now updated in place.
		if (null != copy) {
			this.choices = (PersonDataChoice[]) copy.
					toArray(new PersonDataChoice[] {});
		}
	}

	private final List<PersonDataChoice> copyChoiceList() {
		// u.U. sind noch keine Vorgaben vorhanden
		if (this.choices == null) {
			return new ArrayList<PersonDataChoice>();
		}
		// A growable ArrayList is needed because the list from Arrays.asList is fixed-size and
		// rejects the remove and add calls in storeChoices.
		return new ArrayList<PersonDataChoice>(Arrays.asList(this.choices));
	}

    @Override
    public boolean validateInput() {
        // This checks the raw field texts, before syncFieldTexts trims them. The first failing
        // rule shows a dialog and stops the check.
        for (int q = 0; q < this.rowCount; ++q) {
        	final String fieldEntry = this.fields[q].getText();
            // 0. leere field sind nicht zugelassen
            if (fieldEntry.equalsIgnoreCase("")) {
                final ConfirmDialog ok = new ConfirmDialog(getFrame(),
        	    	"Eigenschaftsfelder dürfen nicht leer bleiben.");
    		   	ok.setVisible(true);
            	return false;
            }
            // 1. gleiche field Eintragungen sind nicht zugelassen
            for (int p = q + 1; p < this.rowCount; ++p) {
            	// Each pair is compared once, ignoring case, so "Abc" and "abc" count as the same
            	// entry.
            	if (fieldEntry.equalsIgnoreCase(this.fields[p].getText())) {
                    final ConfirmDialog ok = new ConfirmDialog(getFrame(),
            	    	"Eigenschaftsfelder müssen verschieden sein.");
        		   	ok.setVisible(true);            		
            		return false;
            	}
            }
        }
        return true;
    }

	class FieldActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			// The button is identified by reference; row buttons are looked up only among the
			// first rowCount slots.
			final Object source = e.getSource();
			if (source == PersonDataChoicePanel.this.addFieldButton) {	
				addField();
				return;
			} else if (source == PersonDataChoicePanel.this.saveButton) {
				saveFields();				
				return;
			}
			for (int q = 0; q < PersonDataChoicePanel.this.rowCount; ++q) {
				if (source == PersonDataChoicePanel.this.upButtons[q]) {
					PersonDataChoicePanel.this.moveUp(q);
					return;
				} else if (source == PersonDataChoicePanel.this.downButtons[q]) {
					PersonDataChoicePanel.this.moveDown(q);
					return;
				} else if (source == PersonDataChoicePanel.this.deleteButtons[q]) {
					PersonDataChoicePanel.this.deleteRow(q);
					return;
				}
			}
		}
	}
	
	private final void addField() {
		
		// Syncing first lets typed edits survive the refreshRows inside addRow.
		syncFieldTexts();
		if (this.rowCount >= this.choiceTexts.length) {
			// Capacity roughly doubles: rowCount 0 gives 1 slot and rowCount 3 gives 7, so
			// repeated adds seldom copy.
			final String[] newChoiceTexts = new String[2 * this.rowCount + 1];
			System.arraycopy(this.choiceTexts, 0, newChoiceTexts, 0, this.rowCount);
			this.choiceTexts = newChoiceTexts;
		}
		// addRow relies on choiceTexts having a slot at index rowCount, which the step above
		// ensures.
		addRow();
	}
	
	private final void saveFields() {
		if (validateInput()) {
			// Trimming must happen before storeChoices, which reads choiceTexts rather than the
			// fields.
			syncFieldTexts();
			// store changed array in choices
			storeChoices();
			getController().setPersonDataChoices(this.choices);
			goBack();
		}
	}
	
	private final void syncFieldTexts() {
		for (int q = 0; q < this.rowCount; ++q) {
			// Writing the trimmed text back keeps each field and its array entry identical.
			this.choiceTexts[q] = trimSpaces(this.fields[q].getText());
			this.fields[q].setText(this.choiceTexts[q]);
		}		
	}
	
	private final void moveUp(final int row) {
		syncFieldTexts();
		// Swaps with the row above; row is at least 1 because row 0 has no visible up button.
		final String tmp = this.choiceTexts[row];
		this.choiceTexts[row] = this.choiceTexts[row - 1];
		this.choiceTexts[row - 1] = tmp;
		refreshRows();		
	}

	private final void moveDown(final int row) {
		// Moving a row down is the same swap as moving the next row up, e.g. moveDown(1) swaps
		// rows 1 and 2.
		moveUp(row + 1);		
	}

	private final void deleteRow(final int row) {
		syncFieldTexts();
		// The texts shift left over the deleted row, but the widgets do not; the last row's
		// widgets are removed instead. For example, rows a, b, c with row 0 deleted show b and c
		// in rows 0 and 1, and row 2 is dropped.
		for (int q = row; q < this.rowCount - 1; ++q) {
			this.choiceTexts[q] = this.choiceTexts[q + 1];
		}
		// Decrementing first makes rowCount the index of the now surplus last row.
		this.rowCount--;
		this.rowPanel.remove(this.fields[this.rowCount]);
		this.fields[this.rowCount] = null;
		// Each button's listener is detached as it leaves the panel, and its slot is nulled so
		// addRow can refill it later.
		this.upButtons[this.rowCount].removeActionListener(this.actionListener);
		this.rowPanel.remove(this.upButtons[this.rowCount]);
		this.upButtons[this.rowCount] = null;
		this.downButtons[this.rowCount].removeActionListener(this.actionListener);
		this.rowPanel.remove(this.downButtons[this.rowCount]);
		this.downButtons[this.rowCount] = null;
		this.deleteButtons[this.rowCount].removeActionListener(this.actionListener);
		this.rowPanel.remove(this.deleteButtons[this.rowCount]);
		this.deleteButtons[this.rowCount] = null;

		refreshRows();		
		
	}
	public SecSignerController getController() {
        return super.getMainController();
    }

	private static String trimSpaces(String s) {
		// Removes only space characters, not tabs or other whitespace. For example, "  x " becomes
		// "x", and a field of only spaces becomes empty.
		while (s.startsWith(" "))
			s = s.substring(1);
		while (s.endsWith(" "))
			s = s.substring(0, s.length() - 1);
		return s;
	}
	
}
