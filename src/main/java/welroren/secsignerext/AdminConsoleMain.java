/*
 * Starts a Swing console that administers one Mandant's PKI settings through an HTTPS API. main
 * builds the Org and admin objects from the command line and hands them, with an API connection,
 * to createConsole, which registers a page factory under each name. It then opens the window and
 * the menu on the Swing event thread. MenuPage loads the user groups and person data types from
 * the server. Its buttons copy the current choices into the shared controller before switching
 * pages, so the other pages read the selection from there.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import welroren.bo.Org;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secsignersigg.ProcessAccessPanel;
import welroren.secsignersigg.UserGroupDataAccessPanel;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

/**
 * Starts the PKI administration console:
 * {@code java welroren.secsignerext.AdminConsoleMain <host> <port> <orgShortName> <orgId> [<resourceDir>]}.
 * The console talks to https://host:port/SecPkiApi and opens on its menu page.
 */
public class AdminConsoleMain {
	/**
	 * Page names passed to addPage and showPage; the menu's link buttons switch pages by these
	 * names.
	 */
	public static final String MENU = "MandantMenu";
	public static final String TRUST_CENTERS = "TrustCenterAssignment";
	public static final String PIN_TAN = "PinTanSettings";
	public static final String PERSON_DATA = "PersonDataChoices";
	public static final String PROCESS_ACCESS = "ProcessAccess";
	public static final String DATA_ACCESS = "UserGroupDataAccess";

	/**
	 * Builds the console with all its pages (each built when first shown); the menu is also shown for the names the pages go back to.
	 */
	public static SecSignerController createConsole(ClientContext client, Org mandant, SecPKIAdmin admin, URL resourceBase,
			ImageResources imageResources) {
		final SecSignerController c = new SecSignerController(client, mandant, admin, resourceBase, imageResources, null);
		c.setStyleFactory(new DefaultStyleFactory(imageResources, resourceBase));
		c.addPage(MENU, MenuPage::new);
		c.addPage(TRUST_CENTERS, TrustCenterAssignmentPanel::new);
		c.addPage(PIN_TAN, PinTanSettingsPage::new);
		c.addPage(PERSON_DATA, PersonDataChoicePanel::new);
		c.addPage(PROCESS_ACCESS, ProcessAccessPanel::new);
		c.addPage(DATA_ACCESS, UserGroupDataAccessPanel::new);
		c.addAlias("PKIMainInfoPage", MENU);
		c.addAlias("PKIUserGroupSelection", MENU);
		return c;
	}

	public static void main(String[] args) throws Exception {
		// Fewer than four arguments print the usage and end with exit status 2; the fifth
		// argument, the resource directory, is optional.
		if (args.length < 4) {
			System.err.println("usage: AdminConsoleMain <host> <port> <orgShortName> <orgId> [<resourceDir>]");
			System.exit(2);
		}
		final URL api = new URL("https", args[0], Integer.parseInt(args[1]), "/SecPkiApi");
		// The Org is built locally from the arguments, not loaded: the short name doubles as the
		// display name that the window and menu titles show.
		final Org mandant = new Org();
		mandant.setShortName(args[2]);
		mandant.setName(args[2]);
		mandant.setId(Long.valueOf(args[3]));
		final SecPKIAdmin admin = new SecPKIAdmin();
		admin.setOrgId(mandant.getId());
		// Without a fifth argument the resource base stays null; with one, the directory path is
		// turned into a file URL.
		final URL resourceBase = args.length > 4 ? new File(args[4]).toURI().toURL() : null;
		final SecSignerController console = createConsole(new ConsoleApiConnection(api, args[2], 30000), mandant, admin,
				resourceBase, null);
		// Opening the window and showing the first page run on the Swing event thread, where Swing
		// components must be created and changed.
		SwingUtilities.invokeLater(() -> {
			console.openWindow("SecPKI Administration - " + mandant.getName());
			console.showPage(MENU);
		});
	}

	/**
	 * The console's start page: chooses the user group and the person data field the other pages
	 * work on, and opens them.
	 */
	static class MenuPage extends BasePage {
		private static final long serialVersionUID = 1L;
		final JLabel title = new JLabel();
		final JComboBox<UserGroup> userGroups = new JComboBox<UserGroup>();
		final JComboBox<PersonDataType> personDataFields = new JComboBox<PersonDataType>();

		@Override
		public void initComponents() {
			super.initComponents();
			// With a null layout every component is placed by the absolute bounds below, so moving
			// one means shifting the y values of those under it.
			setLayout(null);
			setBackground(new Color(241, 245, 245));
			this.headerComponent.setBounds(465, 30, 135, 25);
			this.title.setFont(new Font("Dialog", Font.BOLD, 12));
			this.title.setBounds(15, 30, 450, 24);
			add(this.title);
			addLink("Trustcenter zuordnen", TRUST_CENTERS, 70);
			addLink("PIN-Stammdaten", PIN_TAN, 100);
			final JLabel fieldLabel = new JLabel("Eigenschaftsfeld:");
			fieldLabel.setBounds(15, 140, 150, 22);
			add(fieldLabel);
			this.personDataFields.setBounds(170, 140, 250, 22);
			add(this.personDataFields);
			addLink("Auswahlwerte bearbeiten", PERSON_DATA, 170);
			final JLabel groupLabel = new JLabel("Benutzergruppe:");
			groupLabel.setBounds(15, 210, 150, 22);
			add(groupLabel);
			this.userGroups.setBounds(170, 210, 250, 22);
			add(this.userGroups);
			addLink("Vorgänge der Gruppe", PROCESS_ACCESS, 240);
			addLink("Datenzugriff der Gruppe", DATA_ACCESS, 270);
		}

		/**
		 * The click stores the current box choices in the controller before switching, so the
		 * target page works on what is selected at that moment; an empty box yields null.
		 */
		private void addLink(String text, String page, int y) {
			final ActionButton b = new ActionButton(text);
			b.setBounds(15, y, 250, 22);
			b.addActionListener(e -> {
				getController().setSelectedUserGroup((UserGroup) this.userGroups.getSelectedItem());
				getController().setPersonDataField((PersonDataType) this.personDataFields.getSelectedItem());
				showPage(page);
			});
			add(b);
		}

		@Override
		public void updateTitle() {
			this.title.setText("Verwaltung des Mandanten '" + getController().getMandant().getName() + "'");
			super.updateTitle();
		}

		@Override
		public void loadData() {
			fill(this.userGroups, "GetUserGroups");
			fill(this.personDataFields, "GetPersonDataTypes");
			super.loadData();
		}

		/**
		 * Replaces the box's items by the server's list for the Mandant; keeps them if the request failed.
		 */
		@SuppressWarnings("unchecked")
		private <T> void fill(JComboBox<T> box, String requestName) {
			final ListResponse r = getController().getClient().call(
					new ConsoleRequest(requestName, getController().getMandant().getId()), ListResponse.class);
			// Only status 0 is accepted; anything else returns before removeAllItems.
			if (null == r || 0 != r.getStatusCode() || null == r.getList()) {
				return;
			}
			box.removeAllItems();
			// The casts are unchecked, so an item of another type is not caught here and only
			// fails at the UserGroup or PersonDataType cast in addLink.
			for (Object o : (List<Object>) r.getList()) {
				box.addItem((T) o);
			}
		}
	}
}
