package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * A portfolio of one step whose archive record exists is archived when its signer finishes it,
 * with archiving switched on (archivingEnabled): the signer's PUT goes through
 * HttpResponseWriter.route to ExternalSignatureWorkflow and ends at the licence; below it the
 * handler moves the step on, and the archive client fetches the archive and its document.
 */
class ArchiveOnFinishTest {

    @Test
    void aFinishedPortfolioWithAnArchiveRecordIsArchived() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_archfinish_", true)) {
            RequestContext context = database.getContext();
            database.setting("archivingEnabled", "true");
            Connection conn = database.open();
            Long org = database.org(conn, "archiving", null).getId();
            SignatureWorkflowTest.ORG = org;
            OrgConfigInheritance.initConfigs();
            OrgThemeService.reloadCustomLayout(org);
            WorkflowResource start = SignatureWorkflowTest.handler(WorkflowResource.class,
                    "/rest/signatureportal/v1/SPWorkflow/Start", SignatureWorkflowTest.session(40L), conn);
            WorkflowTemplate template = WorkflowTemplateMapper.createTemplate(40L, org);
            template.setShortName("Lease");
            DaoFactory.getDaoWithContext(WorkflowTemplateMapper.class, context).save(template, conn);
            SignatureWorkflowTest.templateStep(template.getId(), 0, 41L, "signer@example.org", conn, context);
            Long portfolioId = start.resolvePortfolioId(template.getId(), null, null, "Lease Miller", Boolean.FALSE,
                    new HashMap<>(), context, conn);
            byte[] pdf = TestPdfs.onePage();
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolioId);
            document.setOrgId(org);
            document.setOwnerId(40L);
            document.setFileName("lease.pdf");
            document.setDocumentName("lease.pdf");
            document.setSignatureFileName("lease_signed.pdf");
            document.setContent(pdf);
            document.setDocumentSize((long) pdf.length);
            document.setDocumentIndex(0);
            document.setActive(Boolean.TRUE);
            document.setSignEnabled(Boolean.TRUE);
            DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, context).insert(document, conn);
            start.createPortfolioFromTemplate(template.getId(), portfolioId, null, null, null, new HashMap<>(), context, conn);
            start.startWorkflow(portfolioId, false, context, conn);
            // the archive record, as the archive client makes one (SPArchivePortfolio)
            ArchPortfolio record = new ArchPortfolio();
            record.setApiVersion(ApiVersion.V1.name());
            record.setWorkflPortfolioId(portfolioId);
            record.setOrgId(org);
            record.setUserId3(40L);
            record.setFileId("file-7");
            DaoFactory.getDaoWithContext(ArchivePortfolioManager.class, context).savePortfolio(record, conn, true);

            List<WorkflPfStep> steps = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, context)
                    .findByPortfolioOrdered(portfolioId, conn);
            // the signer's PUT of the step, as the portal sends it when the step is done
            ExternalSignatureWorkflow finish = (ExternalSignatureWorkflow) TestRoute.route("PUT",
                    "/rest/signatureportal/v1/SPPortfolio/" + portfolioId + "/WorkflowStep/" + steps.get(0).getId(),
                    "application/json", "{\"signaturestate\": \"SIGNED\"}", org, SignatureWorkflowTest.session(41L), conn);
            // the licence has no signature portal: the request ends there; below that check the handler
            // moves the signed step on, which finishes the portfolio
            assertEquals(404, assertThrows(RestException.class, () -> finish.execute(context, conn)).getStatus());
            Map<String, Object> signed = new HashMap<>();
            signed.put("signaturestate", "SIGNED");
            finish.updateSteps(ProcessedPortfolio.createList(finish.getPortfolio(portfolioId), steps.get(0), signed), null,
                    context, conn);

            ArchPortfolio archived = ServiceLocator.getInstance().getService(ArchiveService.class)
                    .findByPortfolioId(org, portfolioId).orElseThrow();
            assertEquals("Lease Miller", archived.getPortfolioName());
            assertEquals("file-7", archived.getFileId());
            ArchDocumentDao documents = new ArchDocumentDao(context, null);
            List<ArchDocument> stored = documents.listDocumentsByPortfolio(archived.getId(), true, false, conn);
            assertEquals(List.of("lease_signed.pdf"), stored.stream().map(ArchDocument::getDocumentName).toList());
            // the archive client fetches the record and the document's content
            assertEquals(portfolioId, new ArchivePortfolioManager(context, null).findPortfolio(archived.getId(), conn)
                    .getWorkflPortfolioId());
            assertArrayEquals(pdf, documents.findDocument(stored.get(0).getId(), conn).getDocument());
        }
    }
}
