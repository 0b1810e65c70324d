package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portal, signature portal, AI tool and sign-up requests the README names, through the route to
 * their handlers: without a licence the portal and signature portal answer 404, and the AI tools, the
 * sign-up invitations and the CRL generation stop at their data right (every data right needs a licence); the public ones (a signer's link, the public validator, the sign-up page,
 * a signed PDF's QR link, the portal invitation link) need no session, and the sign-up page refuses without a public sign-up configuration or a sign-up session.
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
		user = ContingentUsersTest.loggedIn(database.user(conn, orgId, "anna", null, null), orgId);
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

	/** The statuses of the refusals of the requests ("METHOD path", then the class of its handler, for each) in the session. */
	private static List<Integer> refusals(ServerSession session, Object... requests) throws Exception {
		List<Integer> statuses = new ArrayList<>();
		for (int i = 0; i < requests.length; i += 2) {
			String[] request = ((String) requests[i]).split(" ");
			statuses.add(refused(request[0], request[1], session, (Class<?>) requests[i + 1]).getStatus());
		}
		return statuses;
	}

	@Test
	void thePortalsEndAtTheirLicence() throws Exception {
		assertEquals(List.of(404, 404, 404, 404, 404, 404, 404), refusals(user, "GET /rest/portal/v1/Folder", FolderHandler.class,
				"GET /rest/portal/v1/Document", DocumentPage.class, "POST /rest/portal/v1/Note", NoteHandler.class, "GET /rest/portal/v1/Chat",
				ChatPage.class, "GET /rest/portal/v1/ui/SharedAccess", SharedAccessPage.class, "POST /rest/signatureportal/v1/Bulk/Signature",
				BulkSignatureProcess.class, "POST /rest/signatureportal/v2/SPArchivePortfolio", ArchivePortfolioHandler.class));
		assertEquals(List.of(404, 404, 404, 404), refusals(null, "GET /rest/signatureportal/v1/ui/SignaturePublic/abc", ExternalSignaturePage.class,
				"GET /rest/signatureportal/v1/ui/PublicSignatureValidator", PublicSignatureValidatorPage.class,
				"GET /rest/signatureportal/v1/QR/V1/0123456789abcdef0123456789abcdef", QrViewRequestHandler.class,
				"GET /rest/portal/v1/ui/Portal/Accepted/5", PortalExternalPage.class));
	}

	/** Two views of a portfolio of the second org: each stored under its own id, each URL on that org's base URL. */
	@Test
	void eachQrViewOfAPortfolioIsStoredUnderItsOwnIdAndLinksToItsOrg() throws Exception {
		Long qrOrg = database.org(conn, "qr", null).getId();
		database.setting("baseUrl", "https://jobs.example.org");
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setOrgId(qrOrg);
		portfolio.setTitle("qr views");
		portfolio.setPortfolioKey("key-" + qrOrg);
		new PortfolioMapper(database.getContext(), DaoConfig.getInstance()).insert(portfolio, conn);
		WorkflPfStep step = new WorkflPfStep();
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery("INSERT INTO workflpfstep (workflportfolioid, active, index) VALUES (" + portfolio.getId()
					+ ", 0, 1) RETURNING workflpfstepid")) {
				rs.next();
				step.setId(rs.getLong(1));
			}
			stmt.execute("INSERT INTO wflpfstepsigner (workflpfstepid, secret) VALUES (" + step.getId() + ", 'qr-secret')");
			stmt.execute("INSERT INTO orgconfig (orgid, baseurl) VALUES (" + qrOrg + ", 'https://qr.example.org')");
		}
		AppUrls.refreshHostCache(database.getContext(), conn);
		SignatureProcessBase signing = (SignatureProcessBase) TestRoute.route("GET", "/rest/signatureportal/v1/ui/SignaturePublic/abc", orgId, null, conn);
		List<PDFAnnotationDataItem> items = new ArrayList<>();
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			PDFAnnotationDataItem signature = new PDFAnnotationDataItem();
			signing.handleQrCodeAnnotation(signature, items, portfolio, step, database.getContext(), conn);
			urls.add(signature.getSignatureInfoValues()[0].replaceAll("V1/.*", "V1/"));
		}
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT qrcodeviewid) FROM qrcodeview")) {
			rs.next();
			assertEquals(List.of(2, 2), List.of(rs.getInt(1), items.size()));
		}
		assertEquals(List.of("https://qr.example.org/rest/signatureportal/v1/QR/V1/", "https://qr.example.org/rest/signatureportal/v1/QR/V1/"), urls);
	}

	@Test
	void theAiToolsSignUpInvitationsAndCrlsEndAtTheirRights() throws Exception {
		assertEquals(List.of(403, 403, 403, 403), refusals(user, "GET /rest/ai/v1/LlmTool", LlmToolRequest.class, "GET /rest/v1/SignUp/invites",
				SignUpResource.class, "POST /rest/v1/SignUp/emailinvite", SignUpResource.class, "POST /rest/certocsp/v1/CRL", CrlRestHandler.class));
	}

	@Test
	void anAppUpdateMessageIsEnabledOnlyWithTheRightToUpdateIt() throws Exception {
		RestRequest request = TestRoute.route("PUT", "/rest/v1/AppUpdateMessage/1", "application/x-www-form-urlencoded",
				"update=enabled&enabled=1", orgId, user, conn);
		assertEquals(AppUpdateMessageRest.class, request.getClass());
		assertEquals(403, assertThrows(RestException.class, () -> request.execute(database.getContext(), conn)).getStatus());
	}

	/**
	 * The handlers that no link names, each at its path: the class name without its ending, under the resource its data
	 * rights name; the portal and signature portal ones stop at their licence, the payment details at the payment
	 * licence, the others at their data right, the request status of a SecSign ID at the unknown ID.
	 */
	@Test
	void theUnlinkedHandlersEndAtTheirLicenceOrRight() throws Exception {
		Object[] routes = {"GET /rest/portal/v1/EntitySearch/ben", EntitySearchHandler.class, "GET /rest/portal/v1/ItemById", ItemByIdHandler.class,
				"GET /rest/portal/v1/PortalAccess", PortalAccessHandler.class, "GET /rest/portal/v1/ui/PortalMessages", PortalMessagesPage.class,
				"GET /rest/custom/v1/Color/ThemeFonts", ThemeFontsHandler.class, "GET /rest/custom/v1/Color/ButtonsPreview", ButtonsPreviewHandler.class,
				"GET /rest/v1/SAMLServiceProvider/SamlAttrType", SamlAttrTypeHandler.class,
				"POST /rest/v1/SecSignId/SecSignIdRequest/create", SecSignIdRequestHandler.class};
		assertEquals(List.of(404, 404, 404, 404, 403, 403, 403, 403), refusals(user, routes));
		routes = new Object[] {"GET /rest/signatureportal/v1/SPPortfolioStatus/1", PortfolioStepHandler.class,
				"GET /rest/signatureportal/v1/SPPortfolio/WorkflowCollection/c", WorkflowCollectionHandler.class,
				"POST /rest/signatureportal/v1/SPWorkflowDocument/DocumentVerification/Verify", DocumentVerificationHandler.class,
				"GET /rest/signatureportal/v1/SPWorkflowDocument/RevisionDocument/1", RevisionDocumentHandler.class,
				"PUT /rest/signatureportal/v1/WorkflowPortfolioManager/1", WorkflowPortfolioManagerHandler.class,
				"GET /rest/v2/PaymentDetails", PaymentDetailsEndpoint.class,
				"GET /rest/v1/RemoteSignatureProvider/RemoteSigProvType", RemoteSigProvTypeHandler.class,
				"GET /rest/v1/SecSignId/SecSignRequest/ben/status", SecSignRequestService.class};
		assertEquals(List.of(404, 404, 404, 404, 404, 503, 403, 404), refusals(user, routes));
		assertTrue(refused("GET", "/rest/v1/DeletionSettings", user, DeletionSettingsAction.class).getCause().getMessage().contains("80010030"));
	}

	/** The languages at LanguageDao's indexes and the login types of LoginMethod come with the schema. */
	@Test
	@SuppressWarnings("unchecked")
	void theLanguagesAndLoginTypesAreListed() throws Exception {
		Map<String, Object> languages = TestRoute.route("GET", "/rest/v1/LanguageList/de", orgId, user, conn).execute(database.getContext(), conn);
		Map<String, Object> german = (Map<String, Object>) languages.get("de");
		assertEquals(LanguageDao.indexOfCode("de"), ((Number) german.get("languageid")).intValue());
		assertEquals("Deutsch", german.get("germanname"));
		Map<String, Object> types = TestRoute.route("GET", "/rest/v1/LoginTypeList", orgId, user, conn).execute(database.getContext(), conn);
		assertEquals(LoginMethod.values().length, types.size());
		assertEquals("Password", ((Map<String, Object>) types.get(String.valueOf(LoginMethod.PASSWORD.getCode()))).get("description"));
	}

	@Test
	void theSignUpPageWantsAPublicConfigurationOrASignUpSession() throws Exception {
		assertTrue(refused("GET", "/rest/onboarding/v1/Signup", null, SignUpPage.class).getMessage().contains("LOGIN-RTL-S1"));
		assertTrue(refused("POST", "/rest/onboarding/v1/Signup", null, SignUpPage.class).getMessage().contains("LOGIN-RTL-S4"));
	}
}
