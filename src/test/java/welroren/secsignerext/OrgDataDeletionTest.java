/*
 * Tests the org-scoped deletion methods of EmailDao, SigHistSettingsDao and WorkflAdminDao against
 * one schema, created before all tests and dropped after. Each test borrows a connection, inserts
 * rows for two owners, calls the deletion and counts what remains with plain SQL. It then rolls
 * back, so neither test sees the other's rows.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SigHistSettings;
import welroren.workflow.bo.WorkflAdmin;

/**
 * Org deletion steps of the DAOs OrgDao calls: queued e-mails with their recipients and parts, and
 * signature history settings. Rows of another org stay.
 */
class OrgDataDeletionTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_orgdel_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /**
     * Each call adds one row to each of email, emailrecipient and emailpart. It uses PostgreSQL's
     * RETURNING to learn the new emailid that the child rows reference.
     */
    private static long mail(long orgId, Connection conn) throws Exception {
        long id;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO email (orgid, mailfrom, subject) VALUES (?, 'a@example.org', 's') RETURNING emailid")) {
            ps.setLong(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                // The INSERT … RETURNING yields exactly one row, so next() is not checked.
                rs.next();
                id = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO emailrecipient (emailid, recipient) VALUES (?, 'b@example.org')")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO emailpart (emailid, tbsfilename) VALUES (?, 'a.pdf')")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * Reads the first column of the first row, which is what a count(*) query returns.
     */
    private static long count(String sql, Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void deletesMailsAndSignatureHistorySettingsOfOneOrgOnly() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            // Orgs 1 and 2 are plain ids here. Two mails go to org 1 and one to org 2, giving 3
            // rows in each mail table before the deletion and 1 in each after.
            mail(1L, conn);
            mail(1L, conn);
            long kept = mail(2L, conn);
            SigHistSettingsDao settingsDao = DaoFactory.getDaoWithContext(SigHistSettingsDao.class, context);
            // Each org gets one "retention" setting, so org 2's row shows that the deletion stays
            // within org 1.
            for (long orgId : new long[] {1L, 2L}) {
                SigHistSettings setting = new SigHistSettings();
                setting.setOrgId(orgId);
                setting.setKey("retention");
                setting.setValue("30");
                settingsDao.insert(setting, conn);
            }

            // The result 2 counts org 1's email rows. The recipient and part counts of 1 below
            // show that those mails' child rows went with them.
            assertEquals(2, DaoFactory.getDaoWithContext(EmailDao.class, context).deleteByOrgId(1L, conn));
            // This call returns 1, the single setting org 1 had, and afterwards findByOrgId(1) is
            // empty while org 2 keeps its row.
            assertEquals(1, settingsDao.countByOrgId(1L, conn));

            assertEquals(1, count("SELECT count(*) FROM email", conn));
            assertEquals(1, count("SELECT count(*) FROM emailrecipient WHERE emailid = " + kept, conn));
            assertEquals(1, count("SELECT count(*) FROM emailrecipient", conn));
            assertEquals(1, count("SELECT count(*) FROM emailpart", conn));
            assertEquals(0, settingsDao.findByOrgId(1L, conn).size());
            assertEquals(1, settingsDao.findByOrgId(2L, conn).size());
        } finally {
            // The rollback discards this test's inserts and deletions before the connection is
            // released.
            conn.rollback();
            context.release(conn);
        }
    }

    @Test
    void deletesTheWorkflowAdminRowsOfOneGenericGroupOnly() throws Exception {
        Connection conn = context.acquireConnection();
        try (Statement stmt = conn.createStatement()) {
            // Group 5 has two rows and group 6 has one, so a correct scoped delete removes 2 and
            // leaves 1.
            stmt.execute("INSERT INTO workfladmin (workflowtemplateid, genericusergroupid) VALUES (7, 5), (8, 5), (9, 6)");
            // as OrgDao deletes an org's generic user group: setOrgId names the group here
            WorkflAdmin workflAdmin = new WorkflAdmin();
            workflAdmin.setOrgId(5L);
            // The 2 returned are group 5's rows. The DAO is built directly with null as its second
            // argument rather than through DaoFactory.
            assertEquals(2, new WorkflAdminDao(context, null).delete(workflAdmin, conn));
            assertEquals(1, count("SELECT count(*) FROM workfladmin WHERE genericusergroupid = 6", conn));
            assertEquals(0, count("SELECT count(*) FROM workfladmin WHERE genericusergroupid = 5", conn));
        } finally {
            // The rollback discards the inserted rows before the connection is released.
            conn.rollback();
            context.release(conn);
        }
    }
}
