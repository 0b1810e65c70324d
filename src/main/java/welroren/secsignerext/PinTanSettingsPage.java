/*
 * Shows a Swing form for an organisation's PIN account master data: account name length limits,
 * PIN length limits, the wrong-PIN lock limit and whether new accounts start active. loadData
 * fetches a PinTanAdmin through the controller's client and copies its values into the fields. The
 * OK button validates the fields, copies them back into that object and writes it through the same
 * client. The pinTanAdmin field is shared by these steps, so a loaded record is updated in place
 * and a new one is made only when none was loaded. A successful save and a confirmed cancel both
 * navigate to PKIMainInfoPage.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;

/**
 * Erfassung der PIN-Stammdaten
 */
public class PinTanSettingsPage extends BasePage {
	/**
	 * Holds the record from the last successful loadData. It stays null otherwise, and
	 * applyFormValues then creates one for the current user's organisation.
	 */
	private PinTanAdmin pinTanAdmin;
	ArrowIcon arrowHeader = new ArrowIcon();
	JLabel headerLabel = new JLabel();
	ArrowIcon arrowAccountRange = new ArrowIcon();
	JLabel accountRangeLabel = new JLabel();
	JLabel minAccountLengthLabel = new JLabel();
	JTextField minAccountLengthField = new JTextField();	
	JLabel maxAccountLengthLabel = new FormLabel();
	JTextField maxAccountLengthField = new JTextField();
	ArrowIcon arrowPinRange = new ArrowIcon();	
	JLabel pinLengthLabel = new JLabel();
	JLabel minPinLengthLabel = new JLabel();
	JTextField minPinLengthField = new JTextField();		
	JLabel maxPinLengthLabel = new FormLabel();
	JTextField maxPinLengthField = new JTextField();	
	ArrowIcon arrowLock = new ArrowIcon();
	JLabel lockHeaderLabel = new JLabel();
	JLabel wrongInputHintLabel = new JLabel();
	JLabel pinLockLimitLabel = new JLabel();
	JTextField pinLockLimitField = new JTextField();	
	ArrowIcon arrowActivation = new ArrowIcon();
	JLabel activationLabel = new JLabel();
	JRadioButton activeRadio = new JRadioButton();
	JRadioButton lockedRadio = new JRadioButton();	
	ActionButton okButton = new ActionButton();
	ActionButton cancelButton = new ActionButton();

	/* (non-Javadoc)
	 * @see welroren.secsignerext.BasePage#initComponents()
	 */
	@Override
	public void initComponents(){
		super.initComponents();
		// With a null layout nothing is sized automatically, so every component below gets
		// explicit bounds on the 700 by 500 page. The two buttons only get a location here, after
		// applyStyle.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(700, 500);
		Font ff = new Font("Dialog", Font.BOLD, 12);					
		
		add(arrowHeader);
		arrowHeader.setBounds(0, 36, 13, 11);				
		
		headerLabel.setText("Verwaltung der PIN-Account-Stammdaten");
		add(headerLabel);
		headerLabel.setForeground(Color.black);
		headerLabel.setFont(ff);
		headerLabel.setBounds(15, 30, 400, 24);	
		
		add(arrowAccountRange);
		arrowAccountRange.setBounds(15, 61, 13, 11);				
		
		accountRangeLabel.setText("Vorgaben für Länge des Account-Namens:");
		accountRangeLabel.setForeground(Color.black);
		accountRangeLabel.setFont(ff);
		accountRangeLabel.setBounds(30, 55, 420, 24);	
		add(accountRangeLabel);
		
		minAccountLengthLabel.setBounds(30, 81, 228, 24);
		minAccountLengthLabel.setText("Minimale Länge des Account-Namens:");		
		add(minAccountLengthLabel);		
		
		minAccountLengthField.setBounds(260, 81, 68, 21);
		add(minAccountLengthField);		
		
		maxAccountLengthLabel.setBounds(360, 81, 228, 24);
		maxAccountLengthLabel.setText("Maximale Länge des Account-Namens:");		
		add(maxAccountLengthLabel);
		
		maxAccountLengthField.setBounds(590, 81, 68, 21);
		add(maxAccountLengthField);		
		
		add(arrowPinRange);
		arrowPinRange.setBounds(15, 117, 13, 11);				
		
		pinLengthLabel.setText("Vorgaben für die Länge der PIN:");
		pinLengthLabel.setForeground(Color.black);
		pinLengthLabel.setFont(ff);
		pinLengthLabel.setBounds(30, 111, 420, 24);	
		add(pinLengthLabel);
		
		minPinLengthLabel.setBounds(30, 141, 228, 24);
		minPinLengthLabel.setText("Minimale Länge der PIN:");		
		add(minPinLengthLabel);		
		
		minPinLengthField.setBounds(260, 137, 68, 21);
		add(minPinLengthField);		
		
		maxPinLengthLabel.setBounds(360, 137, 228, 24);
		maxPinLengthLabel.setText("Maximale Länge der PIN:");		
		add(maxPinLengthLabel);
		
		maxPinLengthField.setBounds(590, 137, 68, 21);
		add(maxPinLengthField);		
		
		arrowLock.setBounds(15, 173, 13, 11);
		add(arrowLock);
		
		lockHeaderLabel.setText("Automatische Sperrung des Zugangs:");
		add(lockHeaderLabel);
		lockHeaderLabel.setForeground(Color.black);
		lockHeaderLabel.setFont(ff);
		lockHeaderLabel.setBounds(30, 167, 400, 24);
		
		wrongInputHintLabel.setText("Ab wie vielen Falscheingaben einer PIN soll der Zugang automatisch gesperrt werden?");
		wrongInputHintLabel.setLayout(null);
		add(wrongInputHintLabel);
		wrongInputHintLabel.setBounds(30, 193, 600, 24);	
		
		pinLockLimitLabel.setText("Anzahl PIN-Falscheingaben:");
		pinLockLimitLabel.setLayout(null);
		add(pinLockLimitLabel);
		pinLockLimitLabel.setBounds(30, 221, 228, 24);
		
		add(pinLockLimitField);
		pinLockLimitField.setBounds(260, 221, 68, 24);		
		
		arrowActivation.setBounds(15, 257, 13, 11);
		add(arrowActivation);
		
		activationLabel.setText("Sollen neu angelegte PIN-Accounts sofort aktiviert werden?");
		activationLabel.setForeground(Color.black);
		activationLabel.setFont(ff);
		activationLabel.setBounds(30, 251, 400, 24);
		add(activationLabel);
		
		// The group lets only one of the two radios be selected. 'sofort aktiv' is preselected,
		// and it stays shown when the loaded flag is null.
		ButtonGroup bg = new ButtonGroup();
		bg.add(activeRadio);
		bg.add(lockedRadio);
		
		activeRadio.setBounds(30, 277, 150, 24);
		lockedRadio.setBounds(185, 277, 150, 24);
		activeRadio.setText("sofort aktiv");
		lockedRadio.setText("zunächst gesperrt");
		activeRadio.setSelected(true);
		add(activeRadio);		
		add(lockedRadio);
		
		
		// Styles and images come from the controller's environment, so a controller must be set
		// before initComponents runs.
		StyleFactory sf = getController().getEnvironment().getStyleFactory();
		
        sf.applyStyle(okButton, "OK", 70);
        okButton.setLocation(540, 467);
        add(okButton);		
        
        sf.applyStyle(cancelButton, "Abbruch", 70);
        cancelButton.setLocation(30, 467);
        add(cancelButton);
        
        
        ImageResources imageResources = getController().getEnvironment().getImageResources();

		arrowAccountRange.setImageResources(imageResources);
		arrowAccountRange.setImagePath("gfx/pfeil.gif");
		arrowPinRange.setImageResources(imageResources);
		arrowPinRange.setImagePath("gfx/pfeil.gif");
		arrowLock.setImageResources(imageResources);
		arrowLock.setImagePath("gfx/pfeil.gif");
		arrowActivation.setImageResources(imageResources);
		arrowActivation.setImagePath("gfx/pfeil.gif");		
		arrowHeader.setImageResources(imageResources);
		arrowHeader.setImagePath("gfx/pfeil.gif");		
		
		// One listener serves both buttons and tells them apart by event source.
		ButtonListener l = new ButtonListener();
		okButton.addActionListener(l);
		cancelButton.addActionListener(l);
	}

	/* (non-Javadoc)
	 * @see welroren.secsignerext.BasePage#updateHeader()
	 */
	@Override
	public void updateHeader() {
		// Replaces the heading set in initComponents with the shorter administration title, then
		// redraws the view.
		headerLabel.setText("PIN-Verwaltung: PIN-Stammdaten");		
		refreshView();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignerext.BasePage#loadData()
	 */
	@Override
	public void loadData() {
        ResGetPinTanAdminAdmin res = getController().getClient().getPinTanAdmin();
        // Only a non-null response with status code 0 fills the form. Otherwise the fields keep
        // what they held and pinTanAdmin is not replaced.
        if (null != res && 0 == res.getStatusCode()) {
        	this.pinTanAdmin = res.getPinTanAdmin();
        	Integer minPinLength = pinTanAdmin.getMinPinLength();
        	Integer maxPinLength = pinTanAdmin.getMaxPinLength();
    		Integer minAccountLength = pinTanAdmin.getAccountMinLength();
    		Integer maxAccountLength = pinTanAdmin.getAccountMaxLength();    		
    		Integer pinLockLimit = pinTanAdmin.getPinLockLimit();
    		Boolean actFlag = pinTanAdmin.getAccountActFlag();        	
        	// A null value leaves its field untouched, so a partly filled record only overwrites
        	// the fields it has.
        	if (null != minPinLength) {
            	minPinLengthField.setText(minPinLength + "");        		
        	}
        	if (null != maxPinLength) {
            	maxPinLengthField.setText(maxPinLength + "");        		
        	}    
        	if (null != minAccountLength) {
            	minAccountLengthField.setText(minAccountLength + "");
        	}
        	if (null != maxAccountLength) {
            	maxAccountLengthField.setText(maxAccountLength + "");        		
        	}        	
        	if (null != pinLockLimit) {
        		pinLockLimitField.setText(pinLockLimit + "");
        	}
        	// True stands for 'zunächst gesperrt' and false for 'sofort aktiv', the same mapping
        	// applyFormValues writes. A null flag keeps the current selection.
        	if (Boolean.TRUE.equals(actFlag)) {
        		lockedRadio.setSelected(true);
        	}
        	if (Boolean.FALSE.equals(actFlag)) {
        		activeRadio.setSelected(true);
        	}
        }
        // Cursor ins Account-Feld setzen.
        minAccountLengthField.requestFocus();	    
	}
	
	/**
	 * Daten überprüfen, die der User in die Form eingetragen hat.
	 */
	@Override
	public boolean validateInput() {		
		// Checks run top to bottom and stop at the first failure, which focuses the field
		// concerned and returns false. The order is account length minimum, maximum and their
		// order, then the same for PIN length, then the lock limit.
		if (!checkNotEmpty(minAccountLengthField.getText(), "die minimale Länge des Account-Namens")) {
			minAccountLengthField.requestFocus();
			return false;
		}		
		// Auf numerischen Integer prüfen.
		if (null == checkInteger(minAccountLengthField.getText(), "'Minimale Länge des Account-Namens'", minAccountLengthField)) {
			minAccountLengthField.requestFocus();
			return false;
		}	
		// Auf Wert > 0 prüfen.
		int value = toInteger(minAccountLengthField.getText()).intValue();
		if (0 >= value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			minAccountLengthField.requestFocus();
			return false;
		}
		// Check value of digits.
		int len = toInteger(minAccountLengthField.getText()).intValue();
		if (0 >= len) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			minAccountLengthField.requestFocus();
			return false;
		}
		if (!checkNotEmpty(maxAccountLengthField.getText(), "die maximale Länge des Account-Namens")) {
			maxAccountLengthField.requestFocus();
			return false;
		}		
		// Auf numerischen Integer prüfen.
		if (null == checkInteger(maxAccountLengthField.getText(), "'Maximale Länge des Account-Namens'", maxAccountLengthField)) {
			maxAccountLengthField.requestFocus();
			return false;
		}	
		// Auf Wert > 0 und <= 255 prüfen.
		value = toInteger(maxAccountLengthField.getText()).intValue();
		if (0 >= value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			maxAccountLengthField.requestFocus();
			return false;
		}
		// Wert <= 255 prüfen.
		value = toInteger(maxAccountLengthField.getText()).intValue();
		// Only maximums get this upper bound. The minimum must not exceed the maximum, so 255 caps
		// it too in effect.
		if (255 < value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' einen Wert von höchstens 255 ein. Danke.");
			dialog.setVisible(true);				
			maxAccountLengthField.requestFocus();
			return false;
		}
		// Equal values pass. Min 8 with max 6 fails here and focuses the minimum field, while 6
		// with 6 is accepted.
		if ((Integer.valueOf(minAccountLengthField.getText()).intValue()) > (Integer.valueOf(maxAccountLengthField.getText()).intValue())) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Die minimale Länge des Account-Namens ist größer als die maximale Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.");
			dialog.setVisible(true);				
			minAccountLengthField.requestFocus();
			return false;
		}
		if (!checkNotEmpty(minPinLengthField.getText(), "die minimale PIN Länge")) {
			minPinLengthField.requestFocus();
			return false;
		}		
		// Auf numerischen Integer prüfen.
		if (null == checkInteger(minPinLengthField.getText(), "'Minimale PIN Länge'", minPinLengthField)) {
			minPinLengthField.requestFocus();
			return false;
		}	
		// Auf Wert > 0 prüfen.
		value = toInteger(minPinLengthField.getText()).intValue();
		if (0 >= value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			minPinLengthField.requestFocus();
			return false;
		}
		// Check value of digits.
		len = toInteger(minPinLengthField.getText()).intValue();
		if (0 >= len) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			minPinLengthField.requestFocus();
			return false;
		}
		if (!checkNotEmpty(maxPinLengthField.getText(), "die maximale PIN Länge")) {
			maxPinLengthField.requestFocus();
			return false;
		}				
		// Auf numerischen Integer prüfen.
		if (null == checkInteger(maxPinLengthField.getText(), "'Maximale PIN Länge'", maxPinLengthField)) {
			maxPinLengthField.requestFocus();
			return false;
		}	
		// Auf Wert > 0 und <= 255 prüfen.
		value = toInteger(maxPinLengthField.getText()).intValue();
		if (0 >= value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);				
			maxPinLengthField.requestFocus();
			return false;
		}
		// Wert <= 255 prüfen.
		value = toInteger(maxPinLengthField.getText()).intValue();
		if (255 < value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' einen Wert von höchstens 255 ein. Danke.");
			dialog.setVisible(true);				
			maxPinLengthField.requestFocus();
			return false;
		}
		// The same order rule applies to PIN lengths: min 4 with max 6 passes, min 6 with max 4
		// fails.
		if ((Integer.valueOf(minPinLengthField.getText()).intValue()) > (Integer.valueOf(maxPinLengthField.getText()).intValue())) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Die minimale PIN-Länge ist größer als die maximale PIN-Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.");
			dialog.setVisible(true);				
			minPinLengthField.requestFocus();
			return false;
		}

		if (!checkNotEmpty(pinLockLimitField.getText(), "das PIN-Lock Limit")) {
			pinLockLimitField.requestFocus();
			return false;
		}	
		// Auf numerischen Integer prüfen.
		if (null == checkInteger(pinLockLimitField.getText(), "'PIN-Lock Limit'", pinLockLimitField)) {
			pinLockLimitField.requestFocus();
			return false;
		}	
		// Auf Wert > 0 prüfen.
		value = toInteger(pinLockLimitField.getText()).intValue();
		// The lock limit has only a lower bound, so any positive integer is accepted.
		if (0 >= value) {
			ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Bitte geben Sie im Eingabefeld 'PIN-Lock Limit' eine Zahl größer als Null ein. Danke.");
			dialog.setVisible(true);			
			pinLockLimitField.requestFocus();
			return false;
		}						
		return true;
	}
	
    /**
     * Casts the controller to PageContext; a controller of another type throws ClassCastException
     * here.
     */
    public PageContext getContext() {
        return ((PageContext) super.getController());
    }

    /**
     * Benutzereingaben in das Auftragsobjekt übernehmen.
     */
	private final void applyFormValues() {						
		// Creating the record here means there is always an object to write, even when loadData
		// got no usable response.
		if (null == pinTanAdmin) {
			pinTanAdmin = new PinTanAdmin();
			pinTanAdmin.setOrgId(getContext().getEnvironment().getCurrentUser().getOrgId());
		}
		pinTanAdmin.setAccountMinLength(Integer.valueOf(minAccountLengthField.getText()));
		pinTanAdmin.setAccountMaxLength(Integer.valueOf(maxAccountLengthField.getText()));		
		pinTanAdmin.setMinPinLength(Integer.valueOf(minPinLengthField.getText()));
		pinTanAdmin.setMaxPinLength(Integer.valueOf(maxPinLengthField.getText()));			
		pinTanAdmin.setPinLockLimit(Integer.valueOf(pinLockLimitField.getText()));

		// The two radios share one ButtonGroup, so exactly one of the two flag values is written.
		if (lockedRadio.isSelected()) {
			pinTanAdmin.setAccountActFlag(Boolean.valueOf(true));
		}
		else {
			pinTanAdmin.setAccountActFlag(Boolean.valueOf(false));
		}
	}
    
    /**
     * Daten abspeichern
     */
	final void saveSettings() {				
		// Invalid input aborts before anything is copied, so pinTanAdmin only changes once all
		// checks pass.
		if (validateInput()) {
			applyFormValues();
	        ResWritePinTanAdmin res = getController().getClient().writePinTanAdmin(pinTanAdmin);
	        // Success needs a non-null response with status 0. Any other result shows nothing here
	        // and leaves the page open.
	        if (null != res && 0 == res.getStatusCode()) {
				ConfirmDialog dialog = new ConfirmDialog(getParentFrame(), "Die PIN-Stammdaten wurden erfolgreich gespeichert.");
				dialog.setVisible(true);		
				getController().showPage("PKIMainInfoPage");
	        }		
		}
	}
	
	/**
	 * Vorgang abbrechen?
	 */
	final void confirmCancel() {
		// The dialog is built with its confirmation option on. Only a confirmed answer leaves the
		// page, and nothing is saved.
		ConfirmDialog dialog = new ConfirmDialog(getParentFrame(),
           "Vorgang abbrechen", "Möchten den Vorgang abbrechen?", null, null, true);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			 getController().showPage("PKIMainInfoPage");
		}
	}	
    
	/**
	 * Routes clicks by comparing the event source with the two buttons; events from any other
	 * source are ignored.
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			Object source = ev.getSource();
			if(source == okButton) {
				saveSettings();
			}
			else if(source == cancelButton) {
				confirmCancel();
			}
		}
	}


}
