package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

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

	private static TrustedCA ca(long id, String name) {
		final TrustedCA ca = new TrustedCA();
		ca.setId(id);
		ca.setName(name);
		return ca;
	}

	@Test
	public void pagesSwitchByNameAndLoadTheirData() {
		final ClientContext server = request -> {
			switch (request.getRequestName()) {
			case "GetTrustedCAs":
				final CAListResponse cas = new CAListResponse();
				cas.setList(Arrays.asList(ca(1, "CA eins"), ca(2, "CA zwei")));
				return cas;
			case "GetTrustedCAAccesses":
				final TrustedCAAccess access = new TrustedCAAccess();
				access.setTrustedCAId(2L);
				final AccessListResponse accesses = new AccessListResponse();
				accesses.setList(Arrays.asList(access));
				return accesses;
			case "GetPinTanAdmin":
				final PinTanAdmin admin = new PinTanAdmin();
				admin.setMinPinLength(6);
				final ResGetPinTanAdminAdmin res = new ResGetPinTanAdminAdmin();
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
		final SecSignerController console = AdminConsoleMain.createConsole(server, mandant, new SecPKIAdmin(), null, null);

		assertTrue(console.showPage(AdminConsoleMain.TRUST_CENTERS));
		final TrustCenterAssignmentPanel tc = (TrustCenterAssignmentPanel) console.getPage(AdminConsoleMain.TRUST_CENTERS);
		assertEquals(2, tc.caTable.getRowCount());
		assertEquals(Arrays.asList(ca(2, "CA zwei")), tc.caTable.getCheckedRows());
		assertTrue(tc.titleLabel.getText().contains("'Testmandant'"));

		assertTrue(console.showPage(AdminConsoleMain.PIN_TAN));
		assertEquals("6", ((PinTanSettingsPage) console.getPage(AdminConsoleMain.PIN_TAN)).minPinLengthField.getText());

		// the page names the pages return to lead to the menu
		assertTrue(console.showPage("PKIMainInfoPage"));
		assertEquals(AdminConsoleMain.MENU, console.getCurrentPageName());
		console.goBack();
		assertEquals(AdminConsoleMain.PIN_TAN, console.getCurrentPageName());

		final UserGroup group = new UserGroup();
		group.setId(3L);
		group.setName("Prüfer");
		console.setSelectedUserGroup(group);
		assertTrue(console.showPage(AdminConsoleMain.PROCESS_ACCESS));
		assertEquals(AdminConsoleMain.PROCESS_ACCESS, console.getCurrentPageName());
		// without button images the buttons show their text (the save button its command)
		for (java.awt.Component c : console.getPage(AdminConsoleMain.PROCESS_ACCESS).getComponents()) {
			if (c instanceof ActionButton) {
				assertFalse(((ActionButton) c).getText().isEmpty());
			}
		}

		// the window itself needs a display (e.g. xvfb-run); the pages above do not
		if (!GraphicsEnvironment.isHeadless()) {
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
		final Connection conn = context.acquireConnection();
		try {
			final long orgId = queryLong(conn, "INSERT INTO org (name, shortname) VALUES ('Konsole', 'konsole') RETURNING orgid");
			queryLong(conn, "INSERT INTO pintanadmin (orgid, policytypeid, accountactflag, accountminlength, accountmaxlength, minpinlength,"
					+ " maxpinlength, pinlocklimit) VALUES (?, 1, 0, 4, 20, 6, 8, 3) RETURNING pintanadminid", orgId);
			final ClientContext server = request -> {
				request.setOrgShortName("konsole");
				final SecPKIServerSession session = new SecPKIServerSession(null, InetAddress.getLoopbackAddress(), null);
				try {
					session.setRequest((SecPKIRequest) ObjectUtils.deserialize(ObjectUtils.serialize(request)), false);
					session.executeRequest(conn);
					return (Serializable) ObjectUtils.deserialize(session.getResponse().getBytes());
				} catch (IOException | ClassNotFoundException e) {
					throw new ServiceException(request.getRequestName() + " failed: " + e.getMessage(), e);
				}
			};
			final Org mandant = new Org();
			mandant.setId(orgId);
			mandant.setShortName("konsole");
			mandant.setName("Konsole");
			final SecSignerController console = AdminConsoleMain.createConsole(server, mandant, new SecPKIAdmin(), null, null);

			assertTrue(console.showPage(AdminConsoleMain.PIN_TAN));
			final PinTanSettingsPage page = (PinTanSettingsPage) console.getPage(AdminConsoleMain.PIN_TAN);
			assertEquals("6", page.minPinLengthField.getText());
			assertEquals("20", page.maxAccountLengthField.getText());
			page.minPinLengthField.setText("7");
			// the policy is written before the success message, which cannot open headless
			assertThrows(HeadlessException.class, page::saveSettings);

			assertEquals(7, queryLong(conn, "SELECT minpinlength FROM pintanadmin WHERE orgid = ? AND policytypeid = 1", orgId));
			assertEquals(1, queryLong(conn, "SELECT count(*) FROM pintanadmin WHERE orgid = ?", orgId));
		} finally {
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
