/*
 * Tests an external signer's session and the signature-portal requests made in it. One schema,
 * connection and org are shared by every test. setUp creates a pending portfolio with one active
 * step and two active external signers on it: one without an address but linked to a user, and one
 * with an address but no user. Each test opens an ExternalSignatureSession from a signer's secret,
 * then checks that the address, the OTP lookup, the profile and the uploads all come from that
 * session's portfolio. Nothing is cleared between tests, so rows inserted by one test stay in the
 * schema.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The session of an external signer opened with the signer's secret (loadSessionData) and the
 * requests of the signature portal in that session (OtpAuthentication, SPUserProfile,
 * PortfolioUpload), in a schema of its own.
 */
class ExternalSignerOtpTest {

    /**
     * The static fields are set once in setUp and read by every test.
     */
    private static TestDatabase database;
    private static Connection conn;
    private static Long orgId;
    private static SecSignID anna;
    private static WorkflPfStep step;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_extotp_", true);
        conn = database.open();
        orgId = database.org(conn, "extotp", null).getId();
        // The first signer is linked to this user's id and has no address of its own.
        anna = database.user(conn, orgId, "anna", null, null);
        // the org's configuration and theme as at its start
        OrgConfigInheritance.initConfigs();
        OrgThemeService.reloadCustomLayout(orgId);
        RequestContext context = database.getContext();
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setOrgId(orgId);
        portfolio.setName("Contract");
        portfolio.setStatus(WorkflPfStatusDao.PENDING);
        DaoFactory.getDaoWithContext(PortfolioMapper.class, context).insert(portfolio, conn);
        step = new WorkflPfStep();
        step.setWorkflPortfolioId(portfolio.getId());
        // Index 0, active, neither processed nor skipped.
        step.setIndex(0L);
        step.setActive(Boolean.TRUE);
        step.setProcessed(Boolean.FALSE);
        step.setSkipped(Boolean.FALSE);
        DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, context).insert(step, conn);
        // the second signer's ID is not the portfolio's
        signer("noaddress00000000000001", null, anna.getUserIdId());
        signer("withaddress000000000002", "ext@example.test", null);
    }

    @AfterAll
    static void drop() throws Exception {
        database.close();
    }

    /** An active external signer of the step with the secret, the address and the user. */
    private static void signer(String secret, String email, Long userIdId) throws Exception {
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setWorkflPfStepId(step.getId());
        signer.setPortfolioId(step.getWorkflPortfolioId());
        // Type id and type are both set to the same external-signer code.
        signer.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));
        signer.setSignerType(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));
        signer.setActive(Boolean.TRUE);
        signer.setSecret(secret);
        signer.setEmailAddress(email);
        signer.setUserIdId(userIdId);
        DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, database.getContext()).insert(signer, conn);
    }

    private static ExternalSignatureSession session(String secret) throws Exception {
        // The session id is "s-" plus the secret and its second argument is "V4_" plus the secret,
        // the same form the OTP request below passes as its secret parameter.
        ExternalSignatureSession session = new ExternalSignatureSession("s-" + secret, "V4_" + secret, null, "test", orgId);
        // Fills the session from the database; its getters are read only after this call.
        session.loadSessionData(database.getContext(), conn);
        return session;
    }

    @Test
    void aSignerWithoutAnAddressOfItsOwnGetsTheAddressOfItsUser() throws Exception {
        // The expected address is the one the test database gives the linked user, since the
        // signer has none of its own.
        assertEquals("anna@example.test", session("noaddress00000000000001").getSignerEmail());
    }

    @Test
    void theOtpOfAnExternalSignerIsLookedUpForThePortfolioOfItsSession() throws Exception {
        ExternalSignatureSession session = session("withaddress000000000002");
        // The route returns the handler without running it; handleUpdate is called on it below.
        OtpAuthenticationHandler otp = (OtpAuthenticationHandler) TestRoute.route("PUT",
                "/rest/signatureportal/v1/OtpAuthentication/WorkflowStepAccess/Verify/Type/2?secret=V4_withaddress000000000002&otp=123456",
                orgId, session, conn);
        // no OTP was sent for the portfolio and step of the session
        RestException refused = assertThrows(RestException.class, () -> otp.handleUpdate(database.getContext(), conn));
        // The test expects status 494 for this refusal; the message is passed as the failure text.
        assertEquals(494, refused.getStatus(), refused.getMessage());
    }

    @Test
    void theProfileOfAnExternalSignerIsReadFromThePortfolioOfItsSession() throws Exception {
        UserProfileHandler profile = (UserProfileHandler) TestRoute.route("GET", "/rest/signatureportal/v1/SPUserProfile",
                orgId, session("withaddress000000000002"), conn);
        profile.handleRequest(database.getContext(), conn);
        // The profile shows the signer's own stored address under the key "emailaddress".
        assertEquals("ext@example.test", profile.result.get("emailaddress"));
    }

    @Test
    void theUploadsOfAnExternalSignerAreThoseOfThePortfolioOfItsSession() throws Exception {
        WorkflPfUpldDoc upload = new WorkflPfUpldDoc();
        upload.setName("ID card");
        upload.setPortfolioId(step.getWorkflPortfolioId());
        upload.setStepId(step.getId());
        // The upload is attached to the shared step and portfolio.
        DaoFactory.getDaoWithContext(PortfolioUploadService.class, database.getContext()).insert(upload, conn);
        PortfolioUploadHandler uploads = (PortfolioUploadHandler) TestRoute.route("GET",
                "/rest/signatureportal/v1/PortfolioUpload/Portfolio", orgId, session("withaddress000000000002"), conn);
        uploads.handleRequest(database.getContext(), conn);
        // Exactly one entry is expected, the upload inserted just above.
        assertEquals(1, ((List<?>) uploads.result.get("uploaddocuments")).size());
    }
}
