/*
 * Feeds a raw mail to ArchivedMailService.archiveMail, taken from ServiceLocator with the test's
 * connection registered. It then reads back the mail row, the recipient rows and the reference
 * rows through their DAOs. One To, one Cc and two References ids fix the expected counts. The
 * connection is rolled back and the locator reset, so no rows or registration stay behind.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.ArchMailRecip;
import welroren.bo.ArchMailRef;
import welroren.bo.ArchivedMail;

/**
 * A received mail goes into the archive: the mail row, one row per recipient and per referenced
 * message, in a schema of its own in the database "test". (Subject and attachments are left out
 * while ArchivedMail and ArchMailAttment lack their setters.)
 */
class MailArchiveTest {

    /**
     * CRLF line endings, with a blank line ending the headers, as in a received message.
     */
    private static final String MAIL = "From: Alice <alice@sales.test>\r\n"
            + "To: bob@example.test\r\n"
            + "Cc: dave@example.test\r\n"
            + "Subject: Contract\r\n"
            + "Message-Id: <m1@sales.test>\r\n"
            + "References: <m0@sales.test> <m00@sales.test>\r\n"
            + "\r\n"
            + "Please sign.\r\n";

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The repositories build their DAOs for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_mailarch_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Clears the shared locator before the schema is dropped.
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void receivedMailIsArchivedWithRecipientsAndReferences() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            // Reset first so registrations left by other code are dropped before this connection
            // goes in.
            locator.reset();
            locator.register(Connection.class, conn);

            // Org 3 and the envelope sender are passed apart from the bytes. The sender must come
            // back as the reverse path, while From keeps its display name.
            Long id = locator.getService(ArchivedMailService.class)
                    .archiveMail(3L, MAIL.getBytes(StandardCharsets.US_ASCII), "alice@sales.test");

            ArchivedMail mail = new ArchivedMailDao(context, DaoConfig.getInstance()).findById(id, conn);
            assertEquals(Long.valueOf(3L), mail.getOrgId());
            assertEquals("Alice <alice@sales.test>", mail.getMailFrom());
            assertEquals("alice@sales.test", mail.getReversePath());

            ArchMailRecip recipFilter = new ArchMailRecip();
            recipFilter.setArchivedMailId(id);
            List<ArchMailRecip> recips = new ArchMailRecipDao(context, DaoConfig.getInstance()).findMatching(recipFilter, conn);
            // Sorted so the check does not depend on row order.
            assertEquals(List.of("bob@example.test", "dave@example.test"),
                    recips.stream().map(ArchMailRecip::getRecipient).sorted().collect(Collectors.toList()));

            ArchMailRef refFilter = new ArchMailRef();
            refFilter.setArchivedMailId(id);
            // One row per message id in the References header.
            assertEquals(2, new ArchMailRefDao(context, DaoConfig.getInstance()).findMatching(refFilter, conn).size());

            // Undoes the inserts so the shared schema stays empty.
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
