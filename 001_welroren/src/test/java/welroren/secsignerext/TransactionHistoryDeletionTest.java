package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * period go, newer rows and rows of other orgs stay; without a period nothing is deleted.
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
            addHistory(dao, 1L, 60, conn);
            addHistory(dao, 1L, 2, conn);
            addHistory(dao, 2L, 60, conn);

            // Org 2 has no user configuration: no retention period, nothing is deleted.
            assertEquals(0, dao.deleteTransactionHistory(scheduleOf(2L), conn));

            UserConfig config = UserConfigDefaults.defaultConfig(1L);
            config.setDltTransHistOlder(30L);
            new UserConfigDefaults(context, DaoConfig.getInstance()).insert(config, conn);
            assertEquals(1, dao.deleteTransactionHistory(scheduleOf(1L), conn));

            TransRelHstry ofOrg1 = new TransRelHstry();
            ofOrg1.setOrgId(1L);
            assertEquals(1, dao.countMatching(ofOrg1, conn));
            TransRelHstry ofOrg2 = new TransRelHstry();
            ofOrg2.setOrgId(2L);
            assertEquals(1, dao.countMatching(ofOrg2, conn));
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
