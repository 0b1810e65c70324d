package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/**
 * The portal, signature portal, AI tool and sign-up requests the README names, through the route to
 * their handlers: without a licence the portal and signature portal answer 404, and the AI tools, the
 * sign-up invitations and the CRL generation stop at their data right (every data right needs a licence); the public ones (a signer's link, the public validator, the sign-up page) need
 * no session, and the sign-up page refuses without a public sign-up configuration or a sign-up session.
 */
class LicensedJobsRouteTest {

	private static TestDatabase database;
	private static Connection conn;
	private static ServerSession user;
	private static Long orgId;

	@BeforeAll
	static void setUp() throws Exception {
		database = TestDatabase.create("t_licensed_jobs_", true);
		conn = database.open();
		orgId = database.org(conn, "jobs", null).getId();
		UserId id = new UserId();
		id.setId(database.user(conn, orgId, "anna", null, null).getUserIdId());
		user = new UserIdSession(id, orgId);
	}

	@AfterAll
	static void drop() throws Exception {
		database.close();
	}

	/** The status of the refusal of the request, after it reached the handler of the class. */
	private static RestException refused(String method, String path, ServerSession session, Class<?> handler) throws Exception {
		RestRequest request = TestRoute.route(method, path, orgId, session, conn);
		assertEquals(handler, request.getClass());
		return assertThrows(RestException.class, () -> request.execute(database.getContext(), conn));
	}

	@Test
	void thePortalEndsAtItsLicence() throws Exception {
		assertEquals(404, refused("GET", "/rest/portal/v1/Folder", user, FolderHandler.class).getStatus());
		assertEquals(404, refused("GET", "/rest/portal/v1/Document", user, DocumentPage.class).getStatus());
		assertEquals(404, refused("POST", "/rest/portal/v1/Note", user, NoteHandler.class).getStatus());
		assertEquals(404, refused("GET", "/rest/portal/v1/Chat", user, ChatPage.class).getStatus());
		assertEquals(404, refused("GET", "/rest/portal/v1/ui/SharedAccess", user, SharedAccessPage.class).getStatus());
	}

	@Test
	void theSignaturePortalEndsAtItsLicence() throws Exception {
		assertEquals(404, refused("POST", "/rest/signatureportal/v1/Bulk/Signature", user, BulkSignatureProcess.class).getStatus());
		assertEquals(404, refused("POST", "/rest/signatureportal/v2/SPArchivePortfolio", user, ArchivePortfolioHandler.class).getStatus());
		assertEquals(404, refused("GET", "/rest/signatureportal/v1/ui/SignaturePublic/abc", null, ExternalSignaturePage.class).getStatus());
		assertEquals(404, refused("GET", "/rest/signatureportal/v1/ui/PublicSignatureValidator", null,
				PublicSignatureValidatorPage.class).getStatus());
	}

	@Test
	void theAiToolsSignUpInvitationsAndCrlsEndAtTheirRights() throws Exception {
		assertEquals(403, refused("GET", "/rest/ai/v1/LlmTool", user, LlmToolRequest.class).getStatus());
		assertEquals(403, refused("GET", "/rest/v1/SignUp/invites", user, SignUpResource.class).getStatus());
		assertEquals(403, refused("POST", "/rest/v1/SignUp/emailinvite", user, SignUpResource.class).getStatus());
		assertEquals(403, refused("POST", "/rest/certocsp/v1/CRL", user, CrlRestHandler.class).getStatus());
	}

	@Test
	void theSignUpPageWantsAPublicConfigurationOrASignUpSession() throws Exception {
		assertTrue(refused("GET", "/rest/onboarding/v1/Signup", null, SignUpPage.class).getMessage().contains("LOGIN-RTL-S1"));
		assertTrue(refused("POST", "/rest/onboarding/v1/Signup", null, SignUpPage.class).getMessage().contains("LOGIN-RTL-S4"));
	}
}
