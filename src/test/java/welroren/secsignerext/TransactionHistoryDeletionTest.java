package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserConfig;

/**
 * The work of the org schedule "delete transaction history": rows older than the org's retention
 * period go, newer rows and rows of other orgs stay; without a period nothing is deleted; the run of
 * the org's schedule row does that work.
 */
class TransactionHistoryDeletionTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_transhist_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    private static void addHistory(TransRelHstryDao dao, long orgId, int daysAgo, Connection conn) throws Exception {
        TransRelHstry row = new TransRelHstry();
        row.setTransactionId("tx-" + orgId + "-" + daysAgo);
        row.setUserIdId(7L);
        row.setPinUserIdId(7L);
        row.setOrgId(orgId);
        row.setDateCreated(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        dao.insert(row, conn);
    }

    private static OrgSchedule scheduleOf(long orgId) {
        OrgSchedule schedule = new OrgSchedule();
        schedule.setOrgId(orgId);
        return schedule;
    }

    @Test
    void deletesOnlyTheOrgsHistoryOlderThanItsRetentionPeriod() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator.getInstance().reset();
            ServiceLocator.getInstance().register(Connection.class, conn);
            TransRelHstryDao dao = new TransRelHstryDao(context, DaoConfig.getInstance());
            addHistory(dao, 901L, 60, conn);
            addHistory(dao, 901L, 2, conn);
            addHistory(dao, 902L, 60, conn);

            // Org 902 has no user configuration: no retention period, nothing is deleted.
            assertEquals(0, dao.deleteTransactionHistory(scheduleOf(902L), conn));

            UserConfig config = UserConfigDefaults.defaultConfig(901L);
            config.setDltTransHistOlder(30L);
            new UserConfigDefaults(context, DaoConfig.getInstance()).insert(config, conn);
            assertEquals(1, dao.deleteTransactionHistory(scheduleOf(901L), conn));

            TransRelHstry ofOrg1 = new TransRelHstry();
            ofOrg1.setOrgId(901L);
            assertEquals(1, dao.countMatching(ofOrg1, conn));
            TransRelHstry ofOrg2 = new TransRelHstry();
            ofOrg2.setOrgId(902L);
            assertEquals(1, dao.countMatching(ofOrg2, conn));
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }

    /**
     * The run the start's timer makes of the org's schedule row: startAndRun keeps the row active and
     * runs the deletion on the org schedule executor, with its own connection.
     */
    @Test
    void theRunOfTheOrgsRowDeletesTheOldHistory() throws Exception {
        Connection conn = database.open();
        try {
            Long org = database.org(conn, "history", null).getId();
            DefaultOrgSchedule.checkAllOrgs(context, conn); // as the start makes the org's rows
            OrgScheduleDao schedules = new OrgScheduleDao(context, null);
            String process = "welroren.mobile.bl.TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers";
            TransRelHstryDao dao = new TransRelHstryDao(context, DaoConfig.getInstance());
            addHistory(dao, org, 60, conn);
            addHistory(dao, org, 2, conn);
            UserConfig config = UserConfigDefaults.defaultConfig(org);
            config.setDltTransHistOlder(30L);
            new UserConfigDefaults(context, DaoConfig.getInstance()).insert(config, conn);
            conn.commit();

            schedules.startAndRun(schedules.findByProcess(process, org, conn).getId(), org, conn);
            conn.commit();
            TransRelHstry ofOrg = new TransRelHstry();
            ofOrg.setOrgId(org);
            for (int i = 0; i < 100 && dao.countMatching(ofOrg, conn) > 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, dao.countMatching(ofOrg, conn));
            assertTrue(schedules.findByProcess(process, org, conn).getActive());
        } finally {
            database.release();
        }
    }
}
