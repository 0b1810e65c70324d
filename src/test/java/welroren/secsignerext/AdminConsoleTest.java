/*
 * Tests the administration console built by AdminConsoleMain.createConsole. The first test feeds
 * it from an in-memory ClientContext lambda. The others run through onPostgres, where each request
 * is serialized, deserialized and executed by a SecPKIServerSession on a fresh PostgreSQL schema.
 * Each database test seeds rows with queryLong and drives pages through showPage and getPage. The
 * Swing helpers trees, leaves, node, button and texts read or click the page, and SQL counts then
 * check what the console wrote. onPostgres swaps the static RequestContext instance by reflection
 * and restores it, drops the schema and closes the pool in finally blocks, so tests do not leak
 * state into each other.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.common.PropertyUtil;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

/**
 * Builds the administration console through its start code, with a server answering the console's
 * requests, and switches its pages by name.
 */
public class AdminConsoleTest {
	static {
		// the pages' message boxes cannot open headless
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Builds a TrustedCA carrying only an id and a name; the fake server's list and the expected
	 * checked rows are both made here, so they carry the same values.
	 */
	private static TrustedCA ca(long id, String name) {
		final TrustedCA ca = new TrustedCA();
		ca.setId(id);
		ca.setName(name);
		return ca;
	}

	@Test
	public void pagesSwitchByNameAndLoadTheirData() {
		// Answers three request names with canned objects; any other name gets a SecPKIResponse
		// with status 404 and a message naming the request, so a page asking for unanswered data
		// receives an error response instead of an exception.
		final ClientContext server = request -> {
			switch (request.getRequestName()) {
			case "GetTrustedCAs":
				final CAListResponse cas = new CAListResponse();
				// Two CAs, so the trust centre table is expected to show two rows.
				cas.setList(Arrays.asList(ca(1, "CA eins"), ca(2, "CA zwei")));
				return cas;
			case "GetTrustedCAAccesses":
				final TrustedCAAccess access = new TrustedCAAccess();
				// Only CA 2 is given access, so of the two table rows only "CA zwei" is expected
				// to be checked.
				access.setTrustedCAId(2L);
				final AccessListResponse accesses = new AccessListResponse();
				accesses.setList(Arrays.asList(access));
				return accesses;
			case "GetPinTanAdmin":
				final PinTanAdmin admin = new PinTanAdmin();
				// This minimum PIN length of 6 is what the PIN page is expected to show as the
				// text "6".
				admin.setMinPinLength(6);
				final ResGetPinTanAdminAdmin res = new ResGetPinTanAdminAdmin();
				// Status 0 is set together with the admin object.
				res.setStatusCode(0);
				res.setPinTanAdmin(admin);
				return res;
			default:
				return new SecPKIResponse(404, "unknown " + request.getRequestName());
			}
		};
		final Org mandant = new Org();
		mandant.setId(7L);
		mandant.setName("Testmandant");
		// Both the fake server and the org named "Testmandant" go into the console; the org name
		// is expected in the trust centre page title.
		final SecSignerController console = AdminConsoleMain.createConsole(server, mandant, new SecPKIAdmin(), null, null);

		assertTrue(console.showPage(AdminConsoleMain.TRUST_CENTERS));
		final TrustCenterAssignmentPanel tc = (TrustCenterAssignmentPanel) console.getPage(AdminConsoleMain.TRUST_CENTERS);
		// Table rows come from the GetTrustedCAs answer and checked rows from the
		// GetTrustedCAAccesses answer.
		assertEquals(2, tc.caTable.getRowCount());
		assertEquals(Arrays.asList(ca(2, "CA zwei")), tc.caTable.getCheckedRows());
		assertTrue(tc.titleLabel.getText().contains("'Testmandant'"));

		assertTrue(console.showPage(AdminConsoleMain.PIN_TAN));
		assertEquals("6", ((PinTanSettingsPage) console.getPage(AdminConsoleMain.PIN_TAN)).minPinLengthField.getText());

		// the page names the pages return to lead to the menu
		assertTrue(console.showPage("PKIMainInfoPage"));
		// Asking for "PKIMainInfoPage" lands on the menu, and goBack then returns to the page
		// shown before it, the PIN page.
		assertEquals(AdminConsoleMain.MENU, console.getCurrentPageName());
		console.goBack();
		assertEquals(AdminConsoleMain.PIN_TAN, console.getCurrentPageName());

		final UserGroup group = new UserGroup();
		group.setId(3L);
		group.setName("Prüfer");
		// A group is selected before the process access page is shown.
		console.setSelectedUserGroup(group);
		assertTrue(console.showPage(AdminConsoleMain.PROCESS_ACCESS));
		assertEquals(AdminConsoleMain.PROCESS_ACCESS, console.getCurrentPageName());
		// without button images the buttons show their text (the save button its command)
		for (java.awt.Component c : console.getPage(AdminConsoleMain.PROCESS_ACCESS).getComponents()) {
			// Every ActionButton on the page must show some text.
			if (c instanceof ActionButton) {
				assertFalse(((ActionButton) c).getText().isEmpty());
			}
		}

		// the window itself needs a display (e.g. xvfb-run); the pages above do not
		if (!GraphicsEnvironment.isHeadless()) {
			// The window is opened and its frame disposed only when a display is present.
			assertTrue(console.openWindow("Test").isShowing());
			console.getFrame().dispose();
		}
	}

	/**
	 * The PIN settings page shows the org's stored PIN account policy and saves a changed value,
	 * its requests going serialized, as on the wire, to the server's SecPKI API request handling.
	 */
	@Test
	public void pinTanSettingsAreShownAndSavedInPostgres() throws Exception {
		// Seeds the org's PIN policy with account maximum length 20 and minimum PIN length 6, the
		// two values the page is expected to display.
		onPostgres((conn, orgId, console) -> {
			queryLong(conn, "INSERT INTO pintanadmin (orgid, policytypeid, accountactflag, accountminlength, accountmaxlength, minpinlength,"
					+ " maxpinlength, pinlocklimit) VALUES (?, 1, 0, 4, 20, 6, 8, 3) RETURNING pintanadminid", orgId);

			assertTrue(console.showPage(AdminConsoleMain.PIN_TAN));
			final PinTanSettingsPage page = (PinTanSettingsPage) console.getPage(AdminConsoleMain.PIN_TAN);
			assertEquals("6", page.minPinLengthField.getText());
			assertEquals("20", page.maxAccountLengthField.getText());
			// After changing the field to 7, saving writes the policy and then fails on the
			// success message, which is why HeadlessException is the expected outcome.
			page.minPinLengthField.setText("7");
			// the policy is written before the success message, which cannot open headless
			assertThrows(HeadlessException.class, page::saveSettings);

			// The stored value becomes 7 and the org still has exactly one row, so saving updated
			// the seeded row rather than adding a second one.
			assertEquals(7, queryLong(conn, "SELECT minpinlength FROM pintanadmin WHERE orgid = ? AND policytypeid = 1", orgId));
			assertEquals(1, queryLong(conn, "SELECT count(*) FROM pintanadmin WHERE orgid = ?", orgId));

			// a request naming an org the server does not know is refused, not answered for another org
			final ConsoleRequest unknownOrg = new ConsoleRequest("GetPinTanAdmin");
			// With an org short name set, the onPostgres server does not replace it with
			// "konsole", so the request really reaches the server for an org it does not know.
			unknownOrg.setOrgShortName("unbekannt");
			final SecPKIResponse refused = console.getClient().call(unknownOrg, SecPKIResponse.class);
			assertEquals(1, refused.getStatusCode());
			assertTrue(refused.getStatusMsg().contains("unknown org unbekannt"), refused.getStatusMsg());
		});
	}

	/**
	 * The user group pages show the process tree and the org's data items with the group's rights
	 * on their right side; a process assigned on the page is saved and read back.
	 */
	@Test
	public void groupPagesShowAndSaveTheGroupsRights() throws Exception {
		onPostgres((conn, orgId, console) -> {
			// Builds the process tree welroren > secsignid > User, with User's children
			// getUserList and deleteUser.
			final long root = queryLong(conn, "INSERT INTO dataprocess (shortname) VALUES ('welroren') RETURNING dataprocessid");
			final long id = queryLong(conn, "INSERT INTO dataprocess (shortname, parentid) VALUES ('secsignid', ?) RETURNING dataprocessid", root);
			final long user = queryLong(conn, "INSERT INTO dataprocess (shortname, parentid) VALUES ('User', ?) RETURNING dataprocessid", id);
			final long list = queryLong(conn, "INSERT INTO dataprocess (shortname, parentid) VALUES ('getUserList', ?) RETURNING dataprocessid", user);
			final long delete = queryLong(conn, "INSERT INTO dataprocess (shortname, parentid) VALUES ('deleteUser', ?) RETURNING dataprocessid", user);
			final long groupId = queryLong(conn, "INSERT INTO usergroup (name, orgid) VALUES ('UserAdmin', ?) RETURNING usergroupid", orgId);
			// The group starts with getUserList only; the RETURNING clause just gives queryLong a
			// row to read.
			queryLong(conn, "INSERT INTO processaccess (dataprocessid, usergroupid) VALUES (?, ?) RETURNING usergroupid", list, groupId);
			final long file = queryLong(conn, "INSERT INTO dataitem (name, orgid) VALUES ('Personalakte', ?) RETURNING dataitemid", orgId);
			queryLong(conn, "INSERT INTO dataitem (name, orgid) VALUES ('Gehaltsdaten', ?) RETURNING dataitemid", orgId);
			// A data item of another org (orgId + 1000) must appear in neither data tree.
			queryLong(conn, "INSERT INTO dataitem (name, orgid) VALUES ('Fremde Daten', ?) RETURNING dataitemid", orgId + 1000);
			queryLong(conn, "INSERT INTO dataitemaccess (dataitemid, usergroupid) VALUES (?, ?) RETURNING dataitemaccessid", file, groupId);
			final UserGroup group = new UserGroup();
			group.setId(groupId);
			group.setName("UserAdmin");
			console.setSelectedUserGroup(group);

			assertTrue(console.showPage(AdminConsoleMain.PROCESS_ACCESS));
			// The first tree holds processes the group lacks and the second those it has:
			// deleteUser on the left, getUserList on the right.
			List<JTree> trees = trees(console.getPage(AdminConsoleMain.PROCESS_ACCESS));
			assertEquals(Arrays.asList("deleteUser"), leaves(trees.get(0)));
			assertEquals(Arrays.asList("getUserList"), leaves(trees.get(1)));
			// the group gets the rest of the User processes
			trees.get(0).setSelectionPath(new TreePath(node(trees.get(0), "User").getPath()));
			// With the User node selected, "<" moves User's remaining process to the group, and
			// "Speichern" saves and returns to the menu.
			button(console.getPage(AdminConsoleMain.PROCESS_ACCESS), "<").doClick();
			button(console.getPage(AdminConsoleMain.PROCESS_ACCESS), "Speichern").doClick();
			assertEquals(AdminConsoleMain.MENU, console.getCurrentPageName());
			// Both User processes now have an access row for the group.
			assertEquals(2, queryLong(conn, "SELECT count(*) FROM processaccess WHERE usergroupid = ? AND dataprocessid IN (?, ?)", groupId, list, delete));

			// Showing the page again loads it from the database: the left tree has no leaves and
			// the right tree has both processes.
			assertTrue(console.showPage(AdminConsoleMain.PROCESS_ACCESS));
			trees = trees(console.getPage(AdminConsoleMain.PROCESS_ACCESS));
			assertEquals(Arrays.asList(), leaves(trees.get(0)));
			assertEquals(Arrays.asList("deleteUser", "getUserList"), leaves(trees.get(1)));

			// Only the org's own items appear: Gehaltsdaten unassigned, Personalakte assigned
			// through the seeded access row.
			assertTrue(console.showPage(AdminConsoleMain.DATA_ACCESS));
			trees = trees(console.getPage(AdminConsoleMain.DATA_ACCESS));
			assertEquals(Arrays.asList("Gehaltsdaten"), leaves(trees.get(0)));
			assertEquals(Arrays.asList("Personalakte"), leaves(trees.get(1)));
		});
	}

	/**
	 * The trust centre page's schedule option starts the org's schedule rows of the CRL process,
	 * not those of another org; the licence's refusal of the CRL download is answered as the error
	 * status and the rows stay started.
	 */
	@Test
	public void crlOptionStartsTheOrgsCrlSchedule() throws Exception {
		onPostgres((conn, orgId, console) -> {
			// The schedule rows use the CRL request's name as their server process, so they belong
			// to the CRL process.
			final String crlProcess = new InsertCRLRequest().getRequestName();
			// Both rows start inactive (0), one for the console's org and one for org orgId +
			// 1000.
			final long own = queryLong(conn, "INSERT INTO schedule (active, name, orgid, processmethod, serverprocess) VALUES (0, 'CRL', ?, 'x.Crl.load', ?)"
					+ " RETURNING scheduleid", orgId, crlProcess);
			final long other = queryLong(conn, "INSERT INTO schedule (active, name, orgid, processmethod, serverprocess) VALUES (0, 'CRL', ?, 'x.Crl.load', ?)"
					+ " RETURNING scheduleid", orgId + 1000, crlProcess);
			final CrlScheduleRequest request = new CrlScheduleRequest();
			// One CA, id 1, with CRL download requested.
			request.setTrustedCAIds(new Integer[] {1});
			request.setDownloadCrls(new Boolean[] {Boolean.TRUE});

			// The licence refusal comes back as status 1, yet the org's row is already active (1)
			// and the other org's row stays 0.
			final SecPKIResponse refused = console.startCrlSchedules(request);
			assertEquals(1, refused.getStatusCode());
			assertTrue(refused.getStatusMsg().contains("No valid licence installed."), refused.getStatusMsg());
			assertEquals(1, queryLong(conn, "SELECT active FROM schedule WHERE scheduleid = ?", own));
			assertEquals(0, queryLong(conn, "SELECT active FROM schedule WHERE scheduleid = ?", other));

			// With the org's own row deleted and download off, the call is still expected to
			// answer status 1.
			queryLong(conn, "DELETE FROM schedule WHERE scheduleid = ? RETURNING scheduleid", own);
			final CrlScheduleRequest again = new CrlScheduleRequest();
			again.setTrustedCAIds(new Integer[] {1});
			again.setDownloadCrls(new Boolean[] {Boolean.FALSE});
			assertEquals(1, console.startCrlSchedules(again).getStatusCode());
		});
	}

	/**
	 * The person data page shows the choices of the field chosen each time it is entered, and
	 * stores a value typed there on a second visit.
	 */
	@Test
	public void personDataPageShowsEachFieldsChoices() throws Exception {
		onPostgres((conn, orgId, console) -> {
			// Each field gets its choices in the order given, and texts is expected to return them
			// in that order.
			final PersonDataType department = personDataType(conn, orgId, "Abteilung", "Einkauf", "Vertrieb", "Technik");
			final PersonDataType site = personDataType(conn, orgId, "Standort", "Berlin", "Hamburg");

			console.setPersonDataField(department);
			assertTrue(console.showPage(AdminConsoleMain.PERSON_DATA));
			assertEquals(Arrays.asList("Einkauf", "Vertrieb", "Technik"), texts((PersonDataChoicePanel) console.getPage(AdminConsoleMain.PERSON_DATA)));
			// Going to the menu makes the next showPage enter the person data page again for the
			// newly set field.
			assertTrue(console.showPage(AdminConsoleMain.MENU));

			console.setPersonDataField(site);
			assertTrue(console.showPage(AdminConsoleMain.PERSON_DATA));
			final PersonDataChoicePanel page = (PersonDataChoicePanel) console.getPage(AdminConsoleMain.PERSON_DATA);
			assertEquals(Arrays.asList("Berlin", "Hamburg"), texts(page));
			// the two labels and each row's field and up, down and delete buttons, no rows of the first visit
			assertEquals(2 + 2 * 4, page.rowPanel.getComponentCount());
			// fields[1] holds "Hamburg"; after saving, that row reads "Hamburg-Mitte", the field
			// still has two choices and the other field keeps its three.
			page.fields[1].setText("Hamburg-Mitte");
			page.saveButton.doClick();

			assertEquals(1, queryLong(conn, "SELECT count(*) FROM persondatachoice WHERE persondatatypeid = ? AND choice = 'Hamburg-Mitte'", site.getId()));
			assertEquals(2, queryLong(conn, "SELECT count(*) FROM persondatachoice WHERE persondatatypeid = ?", site.getId()));
			assertEquals(3, queryLong(conn, "SELECT count(*) FROM persondatachoice WHERE persondatatypeid = ?", department.getId()));
		});
	}

	/**
	 * The console's person data requests keep to its org: without a field or with another org's
	 * field it gets none of that org's choices and changes none.
	 */
	@Test
	public void personDataChoicesKeepToTheConsolesOrg() throws Exception {
		onPostgres((conn, orgId, console) -> {
			// The field and its two choices belong to org orgId + 1000, not the console's org.
			final PersonDataType foreign = personDataType(conn, orgId + 1000, "Abteilung", "Einkauf", "Vertrieb");

			// With no field selected, the console gets an empty array.
			assertEquals(0, console.getPersonDataChoices().length);
			console.setPersonDataField(foreign);
			assertEquals(0, console.getPersonDataChoices().length);
			final PersonDataChoice choice = new PersonDataChoice();
			choice.setChoice("Fremd");
			// Saving choices for the other org's field answers status 1, and that field keeps
			// exactly its two seeded choices.
			assertEquals(1, console.setPersonDataChoices(new PersonDataChoice[] {choice}).getStatusCode());
			assertEquals(2, queryLong(conn, "SELECT count(*) FROM persondatachoice WHERE persondatatypeid = ?", foreign.getId()));
		});
	}

	/**
	 * Body run by onPostgres, given the shared connection, the new org's id and its console.
	 */
	private interface ConsoleTry {
		void run(Connection conn, long orgId, SecSignerController console) throws Exception;
	}

	/**
	 * Runs the try with a console of a new org whose requests go serialized, as on the wire, to the
	 * server's SecPKI API request handling on a schema of its own.
	 */
	private static void onPostgres(ConsoleTry body) throws Exception {
		// The timestamp gives each run a schema of its own; the finally block drops it again.
		final String schema = "t_admin_console_" + System.currentTimeMillis();
		final PropertyUtil props = new PropertyUtil();
		props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
		props.setProperty("main.DbUser", "postgres");
		props.setProperty("main.Schema", schema);
		final RequestContext context = new RequestContext(new ServerConfig(props));
		final ConnectionSettings database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
		database.setupDatabase(false);
		// the server's DAOs work with RequestContext.current()
		final Field current = RequestContext.class.getDeclaredField("instance");
		current.setAccessible(true);
		final Object previous = current.get(null);
		current.set(null, context);
		// One connection serves seeding, request execution and checks, so requests see the test's
		// inserted rows and the test sees what the requests wrote.
		final Connection conn = context.acquireConnection();
		try {
			final long orgId = queryLong(conn, "INSERT INTO org (name, shortname) VALUES ('Konsole', 'konsole') RETURNING orgid");
			final ClientContext server = request -> {
				// A request without an org short name is given "konsole", the org inserted above;
				// a request that names another org keeps it.
				if (null == request.getOrgShortName()) {
					request.setOrgShortName("konsole");
				}
				final SecPKIServerSession session = new SecPKIServerSession(null, InetAddress.getLoopbackAddress(), null);
				try {
					// The request is passed through serialize and deserialize, and the response is
					// read back from bytes, so only serializable state crosses, as on the wire.
					session.setRequest((SecPKIRequest) ObjectUtils.deserialize(ObjectUtils.serialize(request)), false);
					session.executeRequest(conn);
					return (Serializable) ObjectUtils.deserialize(session.getResponse().getBytes());
				} catch (IOException | ClassNotFoundException e) {
					// I/O and class errors become a ServiceException naming the failed request.
					throw new ServiceException(request.getRequestName() + " failed: " + e.getMessage(), e);
				}
			};
			final Org mandant = new Org();
			mandant.setId(orgId);
			mandant.setShortName("konsole");
			mandant.setName("Konsole");
			body.run(conn, orgId, AdminConsoleMain.createConsole(server, mandant, new SecPKIAdmin(), null, null));
		} finally {
			// Drops the schema with CASCADE and commits; the inner finally still releases the
			// connection, closes the pool and restores the instance if the drop fails.
			try (PreparedStatement stmt = conn.prepareStatement("DROP SCHEMA " + schema + " CASCADE")) {
				stmt.execute();
				conn.commit();
			} finally {
				context.release(conn);
				ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
				current.set(null, previous);
			}
		}
	}

	/**
	 * Inserts the field row for the given org, then one choice row per given choice, and returns a
	 * PersonDataType with the new id and the description.
	 */
	private static PersonDataType personDataType(Connection conn, long orgId, String name, String... choices) throws Exception {
		final PersonDataType type = new PersonDataType();
		type.setId(queryLong(conn, "INSERT INTO persondatatype (orgid, description) VALUES (?, ?) RETURNING persondatatypeid", orgId, name));
		type.setDescription(name);
		for (String choice : choices) {
			queryLong(conn, "INSERT INTO persondatachoice (persondatatypeid, choice) VALUES (?, ?) RETURNING persondatachoiceid", type.getId(), choice);
		}
		return type;
	}

	private static List<String> texts(PersonDataChoicePanel page) {
		final List<String> texts = new ArrayList<>();
		for (javax.swing.JTextField field : page.fields) {
			texts.add(field.getText());
		}
		return texts;
	}

	/** The page's trees in the order they were added. */
	private static List<JTree> trees(Container page) {
		final List<JTree> trees = new ArrayList<>();
		for (Component c : page.getComponents()) {
			// Only trees placed as the view of a JScrollPane that is a direct child of the page
			// are collected.
			if (c instanceof JScrollPane && ((JScrollPane) c).getViewport().getView() instanceof JTree) {
				trees.add((JTree) ((JScrollPane) c).getViewport().getView());
			}
		}
		return trees;
	}

	/**
	 * Collects leaf names in depth-first order, skipping the parentless root even when it is the
	 * only node, then sorts them so the result does not depend on tree order.
	 */
	private static List<String> leaves(JTree tree) {
		final List<String> names = new ArrayList<>();
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			final DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.isLeaf() && null != n.getParent()) {
				names.add(n.toString());
			}
		}
		names.sort(null);
		return names;
	}

	/**
	 * Returns the first node in depth-first order whose text equals the name, or fails the test
	 * with an AssertionError.
	 */
	private static DefaultMutableTreeNode node(JTree tree, String name) {
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			final DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (name.equals(n.toString())) {
				return n;
			}
		}
		throw new AssertionError("no node " + name);
	}

	/** The page's button with the text or action command. */
	private static ActionButton button(Container page, String command) {
		// Only the action command is compared, so a button is found by its command even when it
		// shows an image.
		for (Component c : page.getComponents()) {
			if (c instanceof ActionButton && command.equals(((ActionButton) c).getActionCommand())) {
				return (ActionButton) c;
			}
		}
		throw new AssertionError("no button " + command);
	}

	/**
	 * Binds the parameters from index 1 with setObject, runs the statement as a query and returns
	 * the first column of the first row; INSERT and DELETE statements pass through here only with
	 * a RETURNING clause, so they too yield a row.
	 */
	private static long queryLong(Connection conn, String sql, Object... params) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
