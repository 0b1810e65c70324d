/*
 * Creates an org through the test database and makes its SMTP check record with createForOrg. It
 * then changes the host, sender, enabled flag and both ports with update, and reads the record
 * back by org id. Host, sender and flag are kept, while the ports come back null. An update for an
 * org without a record throws ServiceException. All writes are rolled back at the end.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.secpki.bo.SmtpCheckConfig;

/**
 * The SMTP signature check settings of an organisation are created and saved; without the
 * extended-check licence feature the own ports are not kept.
 */
class SmtpCheckSettingsTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_smtpcheck_");
        context = database.getContext();
    }

    @AfterAll
    static void tearDown() throws Exception {
        database.drop();
    }

    @Test
    void checkSettingsAreSavedWithoutUnlicensedPorts() throws Exception {
        Connection c = context.acquireConnection();
        try {
            Org org = database.org(c, "checks", null);
            SmtpCheckConfigDao dao = new SmtpCheckConfigDao(context, DaoConfig.getInstance());
            // update only changes an existing record, so the record is created first.
            dao.createForOrg(org.getId(), c);

            SmtpCheckConfig change = new SmtpCheckConfig();
            change.setOrgId(org.getId());
            change.setCheckEnabled(true);
            change.setSendToHost("relay.checks.test");
            change.setSenderAddress("check@checks.test");
            change.setSendToPort(2525);
            change.setReceivePort(1143);
            dao.update(change, AuthType.NO_AUTH, c);

            SmtpCheckConfig stored = dao.findByOrgId(org.getId(), c);
            assertEquals("relay.checks.test", stored.getSendToHost());
            assertEquals("check@checks.test", stored.getSenderAddress());
            assertTrue(stored.getCheckEnabled());
            // 2525 and 1143 were set, yet both ports are stored as null.
            assertNull(stored.getSendToPort());
            assertNull(stored.getReceivePort());

            SmtpCheckConfig otherOrg = new SmtpCheckConfig();
            // This is an org id for which createForOrg was not called.
            otherOrg.setOrgId(org.getId() + 1000);
            assertThrows(ServiceException.class, () -> dao.update(otherOrg, AuthType.NO_AUTH, c));
        } finally {
            // The rollback discards the record before the connection goes back.
            c.rollback();
            context.release(c);
        }
    }
}
