package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A finished portfolio with one document archived through ArchiveService and fetched again as
 * the archive client does (ArchivePortfolioManager, ArchDocumentDao), in a schema of its own.
 */
class PortfolioArchiveTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_archive_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void finishedPortfolioIsArchivedAndFetched() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setName("Lease");
            portfolio.setOrgId(1L);
            portfolio.setUserId(41L);
            portfolio.setTransactionId("tx-4711");
            portfolio.setStartDate(new Date());
            portfolio.setStatus(WorkflPfStatusDao.FINISHED);
            new PortfolioDao2(context, null).save(portfolio, conn);
            byte[] content = "the signed lease".getBytes(StandardCharsets.UTF_8);
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolio.getId());
            document.setDocumentName("lease.txt");
            document.setContent(content);
            document.setSignatureFileName("lease_signed.txt");
            new WorkflDocumentDao2(context, null).save(document, conn);

            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);
            ArchiveService archive = locator.getService(ArchiveService.class);
            archive.archivePortfolio(portfolio, "file-1", 41L, 1L, null);
            conn.commit();

            ArchPortfolio archived = archive.findByPortfolioId(1L, portfolio.getId()).orElseThrow();
            assertEquals("file-1", archived.getFileId());
            assertEquals("tx-4711", archived.getTransactionId());
            assertEquals("Lease", archived.getPortfolioName());
            ArchPortfolio fetched = new ArchivePortfolioManager(context, null).findPortfolio(archived.getId(), conn);
            assertEquals(portfolio.getId(), fetched.getWorkflPortfolioId());
            List<ArchDocument> documents = new ArchDocumentDao(context, null)
                    .listDocumentsByPortfolio(archived.getId(), true, false, conn);
            assertEquals(1, documents.size());
            assertEquals("lease_signed.txt", documents.get(0).getDocumentName());
            assertArrayEquals(content, new ArchDocumentDao(context, null).findDocument(documents.get(0).getId(), conn).getDocument());
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
