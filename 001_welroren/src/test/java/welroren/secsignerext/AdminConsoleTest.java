package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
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

		// the window itself needs a display (e.g. xvfb-run); the pages above do not
		if (!GraphicsEnvironment.isHeadless()) {
			assertTrue(console.openWindow("Test").isShowing());
			console.getFrame().dispose();
		}
	}
}
