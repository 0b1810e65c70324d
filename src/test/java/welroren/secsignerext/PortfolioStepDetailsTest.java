/*
 * Builds workflows in a fresh schema for each test and calls REST handlers obtained from
 * TestRoute. The first test creates an ordered two-step template, signer first and starter second,
 * with the starter's step under access type 2. It starts a portfolio from the template and reads
 * the starter's step details before and after the signer's step is marked signed, expecting error
 * 485 only afterwards. The other two tests build a one-step portfolio directly in the pending or
 * finished status, add two ident accounts in the org, and read the details through
 * WorkflowPortfolioDetailsAction.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The step details of a portfolio (GET SPPortfolio/{id}/WorkflowStep/{step}) ask the starter for the
 * one-time password of a step protected by OTP only once that step is the one the starter
 * processes now; before, while an earlier signer signs, the step is shown without. The portfolio
 * details (GET SPPortfolio/WorkflowPortfolioDetails/{id}) show the ident data of the first signer.
 */
class PortfolioStepDetailsTest {

    /**
     * Adds one template step at position index with a single user signer and a new action, and
     * returns the step id; the signer's name and mail are derived from its id, so id 12 gives
     * "Signer 12".
     */
    private static Long templateStep(Long templateId, long index, Long signerId, long accessType, Connection conn,
            RequestContext context) throws Exception {
        WorkflowStep step = new WorkflowStep();
        step.setTemplateId(templateId);
        step.setTemplateStep(true);
        step.setWorkflowIndex(index);
        step.setPlaceholder(Boolean.FALSE);
        // simple signature (2), signature approval 1 and the access protection given
        step.setWorkflowActionId(DaoFactory.getDaoWithContext(WorkflowActionMapper.class, context).createAction(
                Collections.singletonList(accessType), Collections.singletonList(2L), Collections.singletonList(1L), conn));
        // The step is inserted before its signer, so that step.getId() is set when the signer
        // refers to it.
        DaoFactory.getDaoWithContext(WorkflowStepDao.class, context).insert(step, conn);
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setWorkflowStepId(step.getId());
        signer.setUserIdId(signerId);
        signer.setSignerTypeId((long) SignerType.USER.getTypeCode());
        signer.setSignerName("Signer " + signerId);
        signer.setEmailAddress("signer" + signerId + "@example.org");
        DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, context).insert(signer, conn);
        return step.getId();
    }

    @Test
    void theOtpOfAStepIsAskedOnlyOnceTheStarterProcessesIt() throws Exception {
        // try-with-resources closes the test database at the end of the test.
        try (TestDatabase database = TestDatabase.create("t_pfstepdet_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            // ORG is a static field that SignatureWorkflowTest's helpers also read, so it is set
            // before they are used.
            SignatureWorkflowTest.ORG = database.org(conn, "stepdetails", null).getId();
            // Configs and the custom layout are loaded for the new org before any handler runs.
            OrgConfigInheritance.initConfigs();
            OrgThemeService.reloadCustomLayout(SignatureWorkflowTest.ORG);
            Long starter = database.user(conn, SignatureWorkflowTest.ORG, "starter", null, null).getUserIdId();
            Long signer = database.user(conn, SignatureWorkflowTest.ORG, "signer", null, null).getUserIdId();
            WorkflowResource start = SignatureWorkflowTest.handler(WorkflowResource.class,
                    "/rest/signatureportal/v1/SPWorkflow/Start", SignatureWorkflowTest.session(starter), conn);

            // the signer signs first; then the starter, behind an OTP by mail (access type 2)
            WorkflowTemplate template = WorkflowTemplateMapper.createTemplate(starter, SignatureWorkflowTest.ORG);
            template.setShortName("Order");
            template.setSignersAreOrdered(Boolean.TRUE);
            DaoFactory.getDaoWithContext(WorkflowTemplateMapper.class, context).save(template, conn);
            // Index 0 is the signer with access type 1; index 1 is the starter with access type 2.
            templateStep(template.getId(), 0, signer, 1L, conn, context);
            templateStep(template.getId(), 1, starter, 2L, conn, context);
            // The portfolio row comes first, because the document must belong to it before
            // createPortfolioFromTemplate and startWorkflow run.
            Long portfolioId = start.resolvePortfolioId(template.getId(), null, null, "Order 7", Boolean.FALSE,
                    new HashMap<>(), context, conn);
            byte[] pdf = TestPdfs.onePage();
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolioId);
            document.setOrgId(SignatureWorkflowTest.ORG);
            document.setOwnerId(starter);
            document.setFileName("order.pdf");
            document.setDocumentName("order.pdf");
            document.setContent(pdf);
            document.setDocumentSize((long) pdf.length);
            document.setDocumentIndex(0);
            document.setActive(Boolean.TRUE);
            document.setSignEnabled(Boolean.TRUE);
            DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, context).insert(document, conn);
            start.createPortfolioFromTemplate(template.getId(), portfolioId, null, null, null, new HashMap<>(), context, conn);
            start.startWorkflow(portfolioId, false, context, conn);
            // The steps come back in index order, so get(1) is the starter's step.
            List<WorkflPfStep> steps = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, context)
                    .findByPortfolioOrdered(portfolioId, conn);
            String path = "/rest/signatureportal/v1/SPPortfolio/" + portfolioId + "/WorkflowStep/" + steps.get(1).getId();

            // while the signer signs, the starter's later step is shown without its OTP
            ExternalSignatureWorkflow before = (ExternalSignatureWorkflow) TestRoute.route("GET", path,
                    SignatureWorkflowTest.ORG, SignatureWorkflowTest.session(starter), conn);
            // Before the signer acts, the details are returned without an exception and carry the
            // step id.
            Map<String, Object> details = before.getPortfolioDetails(portfolioId, steps.get(1).getId(), context, conn);
            assertEquals(steps.get(1).getId(), details.get("workflowstepid"));

            // the signer has signed: the starter's step is the current one and its OTP is asked for
            ExternalSignatureWorkflow sign = (ExternalSignatureWorkflow) TestRoute.route("PUT",
                    "/rest/signatureportal/v1/SPPortfolio/" + portfolioId, SignatureWorkflowTest.ORG,
                    SignatureWorkflowTest.session(signer), conn);
            Map<String, Object> signed = new HashMap<>();
            signed.put("signaturestate", "SIGNED");
            // The signer's PUT marks step 0 as SIGNED through updateSteps, which makes the
            // starter's step the current one.
            sign.updateSteps(ProcessedPortfolio.createList(sign.getPortfolio(portfolioId), steps.get(0), signed), null,
                    context, conn);
            ExternalSignatureWorkflow after = (ExternalSignatureWorkflow) TestRoute.route("GET", path,
                    SignatureWorkflowTest.ORG, SignatureWorkflowTest.session(starter), conn);
            // The same GET now throws RestException; the message is printed if the code is not
            // 485.
            RestException otp = assertThrows(RestException.class,
                    () -> after.getPortfolioDetails(portfolioId, steps.get(1).getId(), context, conn));
            assertEquals(485, otp.getErrorCode(), otp.getMessage());
        }
    }

    /** The details of a portfolio in the status whose one step has a user as signer with an ident account. */
    private static Map<String, Object> portfolioDetails(int status) throws Exception {
        // Each call builds its own schema, so the two tests using this helper share no data.
        try (TestDatabase database = TestDatabase.create("t_pfdetident_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            SignatureWorkflowTest.ORG = database.org(conn, "identdetails", null).getId();
            Long signer = database.user(conn, SignatureWorkflowTest.ORG, "signer", null, null).getUserIdId();
            // The signer is owner and starter as well; only the status differs between calls.
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(SignatureWorkflowTest.ORG);
            portfolio.setOwnerId(signer);
            portfolio.setStartedBy(signer);
            portfolio.setStatus(status);
            DaoFactory.getDaoWithContext(PortfolioMapper.class, context).insert(portfolio, conn);
            WorkflPfStep step = new WorkflPfStep();
            step.setWorkflPortfolioId(portfolio.getId());
            step.setIndex(0L);
            step.setActive(Boolean.TRUE);
            step.setProcessed(Boolean.FALSE);
            step.setSkipped(Boolean.FALSE);
            // Access type 1, with the same signature and approval values as the template steps.
            step.setWorkflowActionId(DaoFactory.getDaoWithContext(WorkflowActionMapper.class, context).createAction(
                    Collections.singletonList(1L), Collections.singletonList(2L), Collections.singletonList(1L), conn));
            DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, context).insert(step, conn);
            WflPfStepSigner stepSigner = new WflPfStepSigner();
            stepSigner.setWorkflPfStepId(step.getId());
            stepSigner.setPortfolioId(portfolio.getId());
            stepSigner.setSignerType((long) SignerType.USER.getTypeCode());
            stepSigner.setActive(Boolean.TRUE);
            stepSigner.setUserId(signer);
            DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, context).insert(stepSigner, conn);
            // an account of an external signer of the org, then the signer's own
            for (Long owner : new Long[] {null, signer}) {
                RemSigProvAccnt account = new RemSigProvAccnt();
                account.setOrgId(SignatureWorkflowTest.ORG);
                account.setUserIdId(owner);
                account.setExtUserId(owner == null ? 7L : null);
                account.setIdentificationDetails(owner == null ? "external" : "own");
                DaoFactory.getDaoWithContext(RemSigProvAccntDao.class, context).insert(account, conn);
            }
            // The route yields the action, and handleRequest fills its result, which is taken
            // before try-with-resources closes the database.
            WorkflowPortfolioDetailsAction details = (WorkflowPortfolioDetailsAction) TestRoute.route("GET",
                    "/rest/signatureportal/v1/SPPortfolio/WorkflowPortfolioDetails/" + portfolio.getId(),
                    SignatureWorkflowTest.ORG, SignatureWorkflowTest.session(signer), conn);
            details.handleRequest(context, conn);
            return details.result;
        }
    }

    @Test
    void theIdentDataOfAUserSignerAreThoseOfItsOwnAccount() throws Exception {
        // identdata is a nested map, and its identificationdetails must come from the signer's own
        // account, not the external one.
        assertEquals("own", ((Map<?, ?>) portfolioDetails(WorkflPfStatusDao.PENDING).get("identdata")).get("identificationdetails"));
    }

    @Test
    void theDetailsOfAFinishedPortfolioAreShown() throws Exception {
        // A finished portfolio still gets its details built, with identsuccessful set to FALSE.
        assertEquals(Boolean.FALSE, portfolioDetails(WorkflPfStatusDao.FINISHED).get("identsuccessful"));
    }
}
