package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * A signature workflow through the portal's handlers and services: a template with two steps of
 * one signer each, a portfolio started from it with a PDF, the first signer's step moved on as
 * after a signature (ExternalSignatureWorkflow.updateSteps), the second signer refuses
 * (WorkflowService.refuseWorkflow); the portfolio history holds both.
 */
class SignatureWorkflowTest {

    static Long ORG;
    private static final Long CREATOR = 40L;

    /** The handler HttpResponseWriter.route chooses for a PUT to the path, as a new request of the session. */
    static <R extends RestRequest> R handler(Class<R> type, String path, ServerSession session, Connection conn)
            throws Exception {
        return type.cast(TestRoute.route("PUT", path, ORG, session, conn));
    }

    static ServerSession session(Long userId) {
        UserId user = new UserId();
        user.setId(userId);
        return new UserIdSession(user, ORG);
    }

    static Long templateStep(Long templateId, long index, Long signerId, String mail, Connection conn,
            RequestContext context) throws Exception {
        WorkflowStep step = new WorkflowStep();
        step.setTemplateId(templateId);
        step.setTemplateStep(true);
        step.setWorkflowIndex(index);
        step.setPlaceholder(Boolean.FALSE);
        // simple signature (2), signature approval 1, access protection 1, as the template editor posts them
        step.setWorkflowActionId(DaoFactory.getDaoWithContext(WorkflowActionMapper.class, context).createAction(
                Collections.singletonList(1L), Collections.singletonList(2L), Collections.singletonList(1L), conn));
        DaoFactory.getDaoWithContext(WorkflowStepDao.class, context).insert(step, conn);
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setWorkflowStepId(step.getId());
        signer.setUserIdId(signerId);
        signer.setSignerName("Signer " + signerId);
        signer.setEmailAddress(mail);
        DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, context).insert(signer, conn);
        return step.getId();
    }

    @Test
    void aPortfolioFromATemplateIsSignedAndRefusedAndTheHistoryShowsBoth() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_wfsign_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            // the org, with its configuration and theme as at its start (for the mails to the signers)
            ORG = database.org(conn, "signing", null).getId();
            OrgConfigInheritance.initConfigs();
            OrgThemeService.reloadCustomLayout(ORG);
            WorkflowResource start = handler(WorkflowResource.class, "/rest/signatureportal/v1/SPWorkflow/Start",
                    session(CREATOR), conn);

            // the template, as the template editor saves it, read back through WorkflowTemplateService
            WorkflowTemplate template = WorkflowTemplateMapper.createTemplate(CREATOR, ORG);
            template.setShortName("Contract");
            template.setSignersAreOrdered(Boolean.TRUE);
            DaoFactory.getDaoWithContext(WorkflowTemplateMapper.class, context).save(template, conn);
            templateStep(template.getId(), 0, 41L, "first@example.org", conn, context);
            templateStep(template.getId(), 1, 42L, "second@example.org", conn, context);
            assertEquals("Contract", ServiceLocator.getInstance().getService(WorkflowTemplateService.class)
                    .getWorkflowTemplate(template.getId(), ORG).getShortName());

            // the portfolio with a PDF, filled from the template and started (SPWorkflow PUT)
            Long portfolioId = start.resolvePortfolioId(template.getId(), null, null, "Contract Miller", Boolean.FALSE,
                    new HashMap<>(), context, conn);
            byte[] pdf = TestPdfs.onePage();
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolioId);
            document.setOrgId(ORG);
            document.setOwnerId(CREATOR);
            document.setFileName("contract.pdf");
            document.setDocumentName("contract.pdf");
            document.setContent(pdf);
            document.setDocumentSize((long) pdf.length);
            document.setDocumentIndex(0);
            document.setActive(Boolean.TRUE);
            document.setSignEnabled(Boolean.TRUE);
            DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, context).insert(document, conn);
            start.createPortfolioFromTemplate(template.getId(), portfolioId, null, null, null, new HashMap<>(), context, conn);
            start.startWorkflow(portfolioId, false, context, conn);

            WorkflPfStepMapper stepDao = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, context);
            List<WorkflPfStep> steps = stepDao.findByPortfolioOrdered(portfolioId, conn);
            assertEquals(2, steps.size());
            WorkflPortfolio portfolio = start.getPortfolio(portfolioId);
            assertEquals(WorkflPfStatusDao.PENDING, portfolio.getStatus().intValue());
            assertEquals(steps.get(0).getId(), portfolio.getCurrentStepId());
            assertEquals(1, DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, context)
                    .findByPortfolioId(portfolioId, true, conn).size());

            // the first signer signs: the step goes on as after a simple signature (SPPortfolio PUT)
            ExternalSignatureWorkflow sign = handler(ExternalSignatureWorkflow.class,
                    "/rest/signatureportal/v1/SPPortfolio/" + portfolioId, session(41L), conn);
            Map<String, Object> signed = new HashMap<>();
            signed.put("signaturestate", "SIGNED");
            sign.updateSteps(ProcessedPortfolio.createList(sign.getPortfolio(portfolioId), steps.get(0), signed), null,
                    context, conn);
            portfolio = sign.getPortfolio(portfolioId);
            assertEquals(steps.get(1).getId(), portfolio.getCurrentStepId());

            // the second signer refuses (SPPortfolio/<id>/Refuse)
            ExternalSignatureWorkflow refuse = handler(ExternalSignatureWorkflow.class,
                    "/rest/signatureportal/v1/SPPortfolio/" + portfolioId + "/Refuse", session(42L), conn);
            Map<String, Object> reason = new HashMap<>();
            reason.put("reason", "Wrong amount");
            ServiceLocator.getInstance().getService(WorkflowService.class)
                    .refuseWorkflow(portfolio, refuse.getPfStep(portfolio.getCurrentStepId()), reason);
            assertEquals(WorkflPfStatusDao.toPortfolioState(WorkflPfStatusDao.REFUSED),
                    start.getPortfolio(portfolioId).getStatus().intValue());

            List<WorkflowHistory> history = new WorkflowHistoryMapper(context, DaoConfig.getInstance())
                    .findByPortfolioId(portfolioId, conn);
            // the tasks: the start and the signature at the first step, the refusal at the second
            assertEquals(3, history.size());
            assertEquals(Set.of(steps.get(0).getId() + ":" + WorkflPfStatusDao.STARTED,
                    steps.get(0).getId() + ":" + WorkflPfStatusDao.STEP_SIGNED,
                    steps.get(1).getId() + ":" + WorkflPfStatusDao.REFUSED),
                    history.stream().map(h -> h.getStepId() + ":" + h.getActionTypeId()).collect(Collectors.toSet()));
        }
    }
}
