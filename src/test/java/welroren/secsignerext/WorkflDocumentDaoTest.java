/*
 * Runs WorkflDocumentMapper and the related DAOs in a schema that TestDatabase creates once and
 * drops after all tests. Each database test works on one connection and rolls it back in finally,
 * so rows do not carry over. The last test needs no database: it hashes a document whose content
 * lives only in a file.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfRefuse;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * The documents of a portfolio stored, listed with their step access, updated and deleted with
 * their dependent rows through WorkflDocumentMapper, in a schema of its own in the database "test".
 */
class WorkflDocumentDaoTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_wfdocs_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Runs after the last test and removes the whole schema.
        database.drop();
    }

    @Test
    void portfolioDocumentsAreListedUpdatedAndDeletedWithTheirDependents() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            DaoConfig config = DaoConfig.getInstance();
            WorkflDocumentMapper dao = new WorkflDocumentMapper(context, config);
            // Saved in reverse index order, 2 then 1, so finding doc1 first shows the listing
            // sorts by index and not by insert order.
            for (int i = 2; i >= 1; i--) {
                WorkflDocument doc = new WorkflDocument();
                doc.setPortfolioId(5L);
                doc.setDocumentName("doc" + i);
                doc.setDocumentIndex(i);
                doc.setDocumentBytes(("%PDF-" + i).getBytes());
                dao.save(doc, conn);
            }
            List<WorkflDocument> docs = dao.findByPortfolio(5L, false, false, conn);
            assertEquals("doc1", docs.get(0).getDocumentName());
            Long firstId = docs.get(0).getId();

            WorkflPfDocAccess access = new WorkflPfDocAccess();
            access.setWorkflDocumentId(firstId);
            // Links the first document to step 9.
            access.setWorkflPfStepId(9L);
            new DocAccessDao(context, config).save(access, conn);
            // With true, the listed document carries its access entry for step 9.
            assertNotNull(dao.findByPortfolioId(5L, true, conn).get(0).getAccess(9L));
            assertEquals(2L, dao.countByPortfolio(5L, conn));

            dao.updateDocumentData(firstId, "%PDF-new".getBytes(), conn);
            // Reading the document back returns the replaced bytes, not %PDF-1.
            assertArrayEquals("%PDF-new".getBytes(), dao.findDocument(firstId, true, conn).getDocumentBytes());

            WorkflPfDocCheck check = new WorkflPfDocCheck();
            check.setDocumentId(firstId);
            new DocCheckDao(context, config).save(check, conn);
            WflPfRefuse refusal = new WflPfRefuse();
            refusal.setWorkflDocumentId(firstId);
            new WorkflPfRefuseDao(context, config).save(refusal, conn);

            // Removes both documents of portfolio 5 together with the check and access rows
            // created above, as the empty findAll results show.
            dao.deleteByPortfolioId(5L, conn);
            assertEquals(0L, dao.countByPortfolio(5L, conn));
            assertTrue(new DocCheckDao(context, config).findAll(conn).isEmpty());
            assertTrue(new DocAccessDao(context, config).findAll(conn).isEmpty());
        } finally {
            // Runs whether or not the asserts pass, so nothing saved here stays in the schema.
            context.rollback(conn, null);
            context.release(conn);
        }
    }

    @Test
    void deletingADocumentRemovesTheFilesHoldingItsData() throws Exception {
        Path dir = Files.createTempDirectory("wfdocs");
        Connection conn = context.acquireConnection();
        try {
            WorkflDocumentMapper dao = new WorkflDocumentMapper(context, DaoConfig.getInstance());
            WorkflDocument doc = new WorkflDocument();
            doc.setPortfolioId(6L);
            doc.setDocumentName("contract.pdf");
            doc.setMimeType("application/pdf");
            // One file each for the document, original and signature paths; deleteById must remove
            // all three.
            File[] files = { dir.resolve("doc.pdf").toFile(), dir.resolve("orig.pdf").toFile(), dir.resolve("sig.pdf").toFile() };
            for (File file : files) {
                Files.write(file.toPath(), "%PDF-1".getBytes());
            }
            doc.setDocumentPath(files[0].getPath());
            doc.setOrigDocumentPath(files[1].getPath());
            doc.setSignaturePath(files[2].getPath());
            dao.save(doc, conn);

            dao.deleteById(doc.getId(), conn);
            // the files go on the task executor
            for (int i = 0; i < 50 && (files[0].exists() || files[1].exists() || files[2].exists()); i++) {
                Thread.sleep(100);
            }
            for (File file : files) {
                assertFalse(file.exists(), file.getName());
            }
        } finally {
            context.rollback(conn, null);
            context.release(conn);
            // File.delete removes the directory only if it is empty, that is, after the files are
            // gone.
            dir.toFile().delete();
        }
    }

    @Test
    void theHashOfADocumentHeldInAFileIsTakenOverThatFile() throws Exception {
        Path file = Files.createTempFile("wfdoc", ".pdf");
        Files.write(file, "%PDF-1 stored".getBytes());
        WorkflDocument doc = new WorkflDocument();
        doc.setMimeType("application/pdf");
        doc.setDocumentPath(file.toString());
        // The document has no bytes set, only documentPath, and the digest equals HashUtils.hash
        // of the file's content.
        assertArrayEquals(HashUtils.hash("%PDF-1 stored".getBytes()), new StorageFileDocumentHasher().hashDocument(doc).digest());
        Files.delete(file);
    }
}
