/*
 * Lets a user choose which trusted certificate authorities are assigned to the current Mandant,
 * using a checkable CATable. loadData fills the table from the client's trusted-CA list, checks
 * the CAs named in the controller's access list and keeps that checked set as a baseline. On save,
 * a background SaveWorker asks for confirmation and splits the difference between baseline and
 * current checks into IDs to assign and to unassign. It sends both to the controller and can then
 * start CRL download schedules for the newly assigned CAs. Two helper buttons add checks to all
 * regular or all test CAs, and two linked checkboxes steer the schedule step.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;

public class TrustCenterAssignmentPanel extends BasePage {
	//----------------------------------------------------------------------
	// fields
	//----------------------------------------------------------------------
	ArrowIcon icon;
    JLabel titleLabel;
	JPanel caPanel;
	ActionButton saveButton;
	ActionButton checkAllButton;
	ActionButton checkAllTestButton;
	FormLabel infoText;
	JCheckBox scheduleCheckBox;
	JCheckBox loadCrlCheckBox;
	CATable caTable;
	/**
	 * Checked CAs as loaded, the baseline that SaveWorker compares against; it is set only when
	 * the access list was read successfully.
	 */
	private List<TrustedCA> assignedCAs;
	
	//----------------------------------------------------------------------
	// public constructors
	//----------------------------------------------------------------------
	/**
	 * Constructs an TrustCenterAssignmentPanel.
	 */
	public TrustCenterAssignmentPanel() {
		this.icon = new ArrowIcon();
	    this.titleLabel = new JLabel();
		this.caPanel = new JPanel();
		this.saveButton = new ActionButton();
		this.checkAllButton = new ActionButton();
		this.checkAllTestButton = new ActionButton();
		this.infoText = new FormLabel();
		this.scheduleCheckBox = new JCheckBox();
		this.loadCrlCheckBox = new JCheckBox();
		this.caTable = new CATable("listOfTrustedCAs");
	}

	//----------------------------------------------------------------------
	// components management methods
	//----------------------------------------------------------------------
    @Override
    public void initComponents() {
		super.initComponents();
    	setLayout(null);
	    setBackground(new Color(241,245,245));
		setSize(630, 512);
        headerComponent.setBounds(465, 30, 135, 25);
        this.icon.setText("jsecIconLabel");
        this.icon.setBounds(0, 36, 13, 11);
        add(this.icon);
        this.titleLabel.setText("Zuordnung von vertrauenswürdigen Trustcentern zum Mandanten: ");
	    this.titleLabel.setForeground(Color.black);
        this.titleLabel.setFont(new Font("Dialog", 1, 12));
        this.titleLabel.setBounds(15, 30, 450, 24);
        add(this.titleLabel);
        this.infoText.setText("Alle einem Mandanten zugeordneten Trustcenter (grüner Haken) werden bei einer Überprüfung eines Zertifikates oder einer digitalen Signatur berücksichtigt.");
        this.infoText.setLayout(null);
	    this.infoText.setForeground(Color.black);
        this.infoText.setFont(new Font("Dialog", 0, 12));
        this.infoText.setBounds(15, 60, 585, 36);
        add(this.infoText);
        this.caPanel.setLayout(null);
	    this.caPanel.setBackground(Color.white);
		this.caPanel.setBounds(15, 108, 585, 348);
		add(this.caPanel);
	    this.checkAllButton.setText("Alle CAs auswählen");
	    this.checkAllButton.setActionCommand("Alle CAs auswählen");
	    this.checkAllButton.setContentAreaFilled(true);
	    this.checkAllButton.setOpaque(true);
	    this.checkAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.checkAllButton.setBackground(Color.lightGray);
	    this.checkAllButton.setBounds(15, 468, 128, 18);
	    add(this.checkAllButton);
        this.checkAllTestButton.setText("Alle Test CAs auswählen");
	    this.checkAllTestButton.setActionCommand("Alle Test CAs auswählen");
	    this.checkAllTestButton.setContentAreaFilled(true);
	    this.checkAllTestButton.setOpaque(true);
	    this.checkAllTestButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    this.checkAllTestButton.setBackground(Color.lightGray);
	    this.checkAllTestButton.setBounds(15, 490, 128, 18);
	    add(this.checkAllTestButton);
      this.scheduleCheckBox.setBounds(15, 514, 500, 20);
	    this.scheduleCheckBox.setSelected(false);
	    this.scheduleCheckBox.setText("CRL-Download-Schedule für neue Trustcenter starten");
      this.scheduleCheckBox.setFont(new Font("Dialog", 0, 12));
      this.scheduleCheckBox.setToolTipText(
    		  "<html>Wird diese Option gesetzt, so startet SecPKIServer f&uuml;r jedes neu hinzugef&uuml;gte"
    		+ "<br>Trustcenter einen Schedule f\u00fcr den periodischen CRL-Download."
    		+ "<br><p>Trustcenter, f&uuml;r die der Schedule schon l&auml;uft, erfahren keine &Auml;nderung."
    		+ "<br><p>Trustcenter, f&uuml;r die kein Schedule eingerichtet ist, erfahren keine &Auml;nderung.</html>");
      add(this.scheduleCheckBox);
	  this.loadCrlCheckBox.setBounds(15, 538, 500, 20);
      this.loadCrlCheckBox.setSelected(false);
	  this.loadCrlCheckBox.setText("Zusätzlich zum Start des Schedules CRL laden");
      this.loadCrlCheckBox.setFont(new Font("Dialog", 0, 12));
      this.loadCrlCheckBox.setToolTipText(
    		 "<html>Zus&auml;tzlich zur Option &quot;CRL-Download-Schedule f&uuml;r neue Trustcenter starten&quot;" +
    		 "<br>kann f&uuml;r solche Trustcenter, deren Schedule f&uuml;r den CRLDownload gestartet" +
    		 "<br>wird, gleich eine Sperrliste abgerufen werden." +
    		 "<br><p>Trustcenter, f\u00fcr die der Schedule schon l&auml;uft, werden nicht ber&uuml;cksichtigt." +
    		 "<br><p>Trustcenter, f&uuml;r die kein Schedule eingerichtet ist, werden nicht ber&uuml;cksichtigt.</html>");
      add(this.loadCrlCheckBox);
	  this.saveButton.setText("Speichern");
	  this.saveButton.setActionCommand("Speichern");
	  this.saveButton.setContentAreaFilled(true);
	  this.saveButton.setOpaque(true);
	  this.saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	  this.saveButton.setBackground(Color.lightGray);
	  this.saveButton.setBounds(528, 564, 70, 20);
	  add(this.saveButton);
	  this.getBackButton().setLocation(15, 564);
      // TrustedCA Tabelle
	  this.caTable.setBounds(0, 0, this.caPanel.getBounds().width, this.caPanel.getBounds().height);
	  // If table set-up fails, the method returns here, before the images and listeners below are
	  // attached, so none of the buttons or checkboxes get an action.
	  try {
          this.caTable.init(getMainController().getContext().getTableSettings(), TrustedCA.class, getFrame(), true);
      } catch (final ServiceException e) {
          Logger.logStackTrace(e);
          Logger.error("SecTable init: " + e.getMessage());
          return;
      }
      this.caTable.setSelectionMode(0);
      this.caTable.setCheckable(true);
	  this.caPanel.add(this.caTable);
	  this.icon.setResourceBase(getMainController().getContext().getResourceBase());
	  this.icon.setImage("gfx/pfeil.gif");
  	  this.saveButton.setResourceBase(getMainController().getContext().getResourceBase());
	  this.saveButton.setImage("gfx/b_speichern_off.gif");
	  this.saveButton.setRolloverImage("gfx/b_speichern_on.gif");
  	  this.checkAllButton.setResourceBase(getMainController().getContext().getResourceBase());
	  this.checkAllButton.setImage("gfx/b_check_all_cas_off.gif");
	  this.checkAllButton.setRolloverImage("gfx/b_check_all_cas_on.gif");
	  this.checkAllTestButton.setResourceBase(getMainController().getContext().getResourceBase());
	  this.checkAllTestButton.setImage("gfx/b_check_all_test_cas_off.gif");
	  this.checkAllTestButton.setRolloverImage("gfx/b_check_all_test_on.gif");
    // One listener serves all five controls and tells them apart by event source.
    final ButtonListener b = new ButtonListener();
    this.saveButton.addActionListener(b);
    this.checkAllButton.addActionListener(b);
    this.checkAllTestButton.addActionListener(b);
    this.scheduleCheckBox.addActionListener(b);
    this.loadCrlCheckBox.addActionListener(b);
    }
	
	@Override
	public void updateTitle() {
		this.titleLabel.setText("Zuordnung von Trustcentern zum Mandanten " 
				+ "'" + getMainController().getContext().getMandant().getName() + "': ");
		refreshPage();
	}
    
    @Override
    public void loadData() {
    	final Cursor c = getCursor();
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Save and back stay disabled while loading, so no save can start against a half-filled
        // table.
        this.saveButton.setEnabled(false);
        this.getBackButton().setEnabled(false);
    	final CAListResponse caListResponse = getMainController().getClient().getTrustedCAs(false);
    	// A status code of 0 is taken as success. On any other result, the table is not filled and
    	// only the buttons are re-enabled.
    	if (null != caListResponse && 0 == caListResponse.getStatusCode()) {
    		final List caList = caListResponse.getList();
            showCAs(caList);
            // alle schon zugewiesenen CAs markieren
        	final AccessListResponse accessListResponse = getController().getTrustedCAAccesses();
        	if (null != accessListResponse 
        	 && 0 == accessListResponse.getStatusCode()) {
        		if (null != accessListResponse.getList()) {
        			// Every access is compared with every CA by id, so the work grows as accesses
        			// times CAs; an access whose id matches no CA is ignored.
        			for (int p = 0; p < accessListResponse.getList().size(); p++) {
        				for (Iterator i = caList.iterator(); i.hasNext();) {
							final TrustedCA ca = (TrustedCA) i.next();
							if (ca.getId().equals(((TrustedCAAccess)
									(accessListResponse.getList().get(p))).getTrustedCAId())) {
								this.caTable.check(ca);
							}
						}
        			}
        			// Snapshot of the rows checked right after loading; SaveWorker compares the
        			// later checks against it.
        			this.assignedCAs = this.caTable.getCheckedRows();
        		}
        	}
    	}
        this.saveButton.setEnabled(true);
        this.getBackButton().setEnabled(true);
        setCursor(c);
    }
    
    private final void showCAs(final List caList) {
        try {
              // Clearing first keeps rows from an earlier load out of the table.
              this.caTable.clear();
              if (null != caList) {
            	  this.caTable.addRows(caList);
                  if (!caList.isEmpty()) {
                	  // The first row is selected only when one exists.
                	  this.caTable.selectRow(0);
                  }
              }
        } catch (final Exception e) {
            Logger.logStackTrace(e);
        }
    }

    public SecSignerController getController() {
        return super.getMainController();
    }
	
    //----------------------------------------------------------------------
    // Aktionen
    //----------------------------------------------------------------------
    class SaveWorker extends Thread {
    	@Override
    	public void run() {
    		// The cursor is saved before any change so both the normal and the error path can
    		// restore it.
    		final Cursor c = getCursor();
    		try {
    		// Mauszeiger -> Warte-Modus, keine Eingaben mehr m\u00f6glich
    		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            saveButton.setEnabled(false);
            getBackButton().setEnabled(false);
    		ConfirmDialog ok = new ConfirmDialog(getFrame(), "Daten ändern.",
            	"Sollen die zugeordneten Trustcenter des Mandanten geändert werden ?", null, null, true);
            ok.setVisible(true);
            // If the user declines, nothing is sent and the controls are simply re-enabled.
            if (ok.isConfirmed()) {
            	// alte und neue CAs vergleichen
            	final List cas = new ArrayList(assignedCAs);
            	final List checkedCAs = caTable.getCheckedRows();
            	// Removes every CA present in both lists, matched by int id. Afterwards, cas holds
            	// CAs that were unchecked and checkedCAs holds newly checked ones. For example, a
            	// baseline of 1, 2, 3 and checks on 2, 3, 4 leave unlocks [1] and locks [4].
            	for (Iterator i = cas.iterator(); i.hasNext();) {
					final TrustedCA caDB = (TrustedCA) i.next();
					for (Iterator j = checkedCAs.iterator(); j.hasNext();) {
						final TrustedCA caChecked = (TrustedCA) j.next();
						if (caDB.getId().intValue() == caChecked.getId().intValue()) {
							// gleiche CAs entfernen
							j.remove();
							i.remove();
							// Each baseline CA is paired with at most one checked CA, so the inner
							// loop stops at the first match.
							break;
						}
					}
				}
            	final List locks = new ArrayList();
            	final List unlocks = new ArrayList();
            	for(final Iterator i = cas.iterator(); i.hasNext();) {
					final TrustedCA caDB = (TrustedCA) i.next();
            		unlocks.add(Integer.valueOf(caDB.getId().intValue()));
				}
            	// Counts only the newly assigned CAs, which are the ones the CRL options below
            	// apply to.
            	final int assignedCount = checkedCAs.size(); 
            	for(final Iterator i = checkedCAs.iterator(); i.hasNext();) {
					final TrustedCA caChecked = (TrustedCA) i.next();
            		locks.add(Integer.valueOf(caChecked.getId().intValue()));
				}
            	// speichern
            	final SecPKIResponse rootResponse = getController().
            		assignTrustedCAs((Integer[]) locks.toArray(new Integer[] {}), 
            				(Integer[]) unlocks.toArray(new Integer[] {}));
            	// The optional CRL steps and leaving the page happen only after a successful
            	// assignment. On failure, the page stays open with its controls re-enabled.
            	if (null != rootResponse 
            		&& 0 == rootResponse.getStatusCode()) {
            		// die weitere Behandlung der neuen Trustcenter ist optional
            		boolean downloadNewCRLs = loadCrlCheckBox.isSelected();
					if (downloadNewCRLs) {
            			// With up to 5 new CAs, the download goes ahead without asking; with 6 or
            			// more the user must confirm. For example, 7 new CAs bring up the dialog,
            			// and a refusal turns the download off.
            			downloadNewCRLs = assignedCount < 6; 
            			if (!downloadNewCRLs) {
                    		ok = new ConfirmDialog(getFrame(), "Sperrlisten laden?",
                            	"<html>Sollen f&uuml;r alle "
								+ assignedCount + " neu zugeordneten Trustcenter Sperrlisten geladen werden ?</html>", null, null, true);
                    		ok.setVisible(true);
                    		downloadNewCRLs = ok.isConfirmed();
            			}                    		
            		}
					// wenn die Option gesetzt ist, wird fuer die neuen Trustcenter
					// der Schedule gestartet, ggf. mit sofortigem Download
            		if (scheduleCheckBox.isSelected()) {
            			// Nothing is requested when no new CAs were assigned, even if the schedule
            			// option is set.
            			if (assignedCount > 0) {
            				final Integer[] ids = new Integer[assignedCount];
    						final Boolean[] downloads = new Boolean[assignedCount];
    						int q = 0;
    						for (Iterator i = checkedCAs.iterator(); i.hasNext(); ++q) {
    							final TrustedCA ca = (TrustedCA) i.next();
    							ids[q] = ca.getId().intValue();
    							// Every CA gets the same download flag, and ids and downloads are
    							// parallel arrays of equal length.
    							downloads[q] = downloadNewCRLs;
    						}
    						final CrlScheduleRequest crlScheduleRequest = new CrlScheduleRequest();
    						crlScheduleRequest.setTrustedCAIds(ids);
    						crlScheduleRequest.setDownloadCrls(downloads);
    						getController().startCrlSchedules(crlScheduleRequest);
            			}
					}
					// Navigation happens before the controls are re-enabled below.
					showPage("MandantMenu");
				}
            }
            saveButton.setEnabled(true);
            getBackButton().setEnabled(true);
    		setCursor(c);
    		} catch (final ThreadDeath td) {
    			// es soll gestoppt werden
    			throw td;
    		} catch (final Throwable t) {
    			// Any other error is logged and the controls restored, so the page does not stay
    			// locked.
    			Logger.logStackTrace(t);
    			saveButton.setEnabled(true);
    			getBackButton().setEnabled(true);
    			setCursor(c);
    		}
    	}
    }

    final void startSave() {
    	final SaveWorker saveWorker = new SaveWorker();
    	// Running the save on its own thread lets the listener return at once while the dialogs
    	// and service calls proceed.
    	saveWorker.setPriority(Thread.NORM_PRIORITY);
    	saveWorker.start();
    }
    
    class ButtonListener implements ActionListener {
    	@Override
    	public void actionPerformed(final ActionEvent e) {
    		final Object source = e.getSource();
    		if (source == saveButton) {
    			startSave();
    		} else if (source == checkAllButton) {
    			// checkAllButton passes false, which checks all non-test CAs; neither helper
    			// button unchecks anything.
    			TrustCenterAssignmentPanel.this.setCAsSelected(false);
    		} else if (source == checkAllTestButton) {
    			TrustCenterAssignmentPanel.this.setCAsSelected(true);
    		} else if (source == scheduleCheckBox
    				&& !scheduleCheckBox.isSelected()) {
    			// Clearing the schedule option also clears the CRL option, and setting the CRL
    			// option sets the schedule option, so CRL loading is never selected without a
    			// schedule.
    			loadCrlCheckBox.setSelected(false);
    		} else if (source == loadCrlCheckBox
    				&& loadCrlCheckBox.isSelected()) {
    			scheduleCheckBox.setSelected(true);
    		}
    	}
    }
    
    final void setCAsSelected(final boolean testCAs) {
		// A null table is treated as having no rows.
		final int rowCount = null == this.caTable ? 0 : this.caTable.getRowCount();
		for (int k = 0; k < rowCount; ++k) {
			final TrustedCA currentCA = (TrustedCA) this.caTable.getRow(k);
			final Long trustCenterType = currentCA.getType();
			// A CA with no type counts as a regular CA; only type 8 is handled as a test CA.
			if (null != trustCenterType && trustCenterType.intValue() == 8) {
				// Test CA
				if(testCAs) {
					this.caTable.check(currentCA);
				}
			} else if(!testCAs) {
				this.caTable.check(currentCA);
			}
		}
    }
}
