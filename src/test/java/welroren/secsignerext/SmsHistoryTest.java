/*
 * Sends two messages through SmsSender to a loopback gateway stub and writes each one to the SMS
 * history with recordSmsHistory. The first is written before the org's history settings exist and
 * the second after, and then the org's rows are read back. The sender carries the org id and user
 * 77, which end up in the rows unless the settings leave them out. clearUserFields then removes
 * the user from rows already written. Everything runs on one connection that is rolled back at the
 * end.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import smsgateway.SmsGatewayStub;
import welroren.bo.Org;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.SmsProvConfig;

/**
 * A sent SMS is written to the SMS history with its gateway; the organisation's history settings
 * keep the number and the user out.
 */
class SmsHistoryTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_smshist_");
        context = database.getContext();
    }

    @AfterAll
    static void tearDown() throws Exception {
        database.drop();
    }

    @Test
    void sentSmsIsRecordedAsTheOrgAllows() throws Exception {
        Connection c = context.acquireConnection();
        try (SmsGatewayStub gateway = new SmsGatewayStub(0, "tok", "key", "secret")) {
            Org org = new Org();
            org.setName("Sms");
            org.setShortName("sms");
            // The anonymous BaseDao only supplies newEntity, and the insert gives the org the id
            // that the sender and the settings use below.
            new BaseDao<Org>(context, DaoConfig.getInstance()) {
                @Override
                protected Org newEntity() {
                    return new Org();
                }
            }.insert(org, c);
            SmsProvConfig provider = new SmsProvConfig();
            provider.setWebSmsAccessToken("tok");
            provider.setSenderNameOrNmbr("SecSign");
            SmsSender sender = new SmsSender(provider, gateway.getUrl(), org.getId(), 77L, 5000);
            SmsHistoryDao history = new SmsHistoryDao(context, DaoConfig.getInstance());

            SmsMessage first = new SmsMessage("+49 170 1234567", "Code 123456");
            sender.send(first);
            // No history settings exist for the org yet, so this row keeps both the number and
            // user 77.
            history.recordSmsHistory(first, sender, null, null, c);

            RemSigHstryConf settings = new RemSigHstryConf();
            settings.setOrgId(org.getId());
            // With mobile number storage off and anonymization on, the second row is expected to
            // have no number and no user.
            settings.setStoreMobileNr(false);
            settings.setAnonymizationEnabled(true);
            new RemSigHstryConfDao(context, DaoConfig.getInstance()).insert(settings, c);
            SmsMessage second = new SmsMessage("+49 170 7654321", "Code 654321");
            sender.send(second);
            history.recordSmsHistory(second, sender, null, null, c);

            SmsHistory filter = new SmsHistory();
            filter.setOrgId(org.getId());
            List<SmsHistory> rows = history.findMatching(filter, c);
            // The rows are sorted by id so that index 0 holds the first recorded message.
            rows.sort((a, b) -> a.getId().compareTo(b.getId()));
            assertEquals(2, rows.size());
            assertEquals("+49 170 1234567", rows.get(0).getMobilePhoneNr());
            assertEquals(77L, rows.get(0).getUserIdId());
            assertEquals(SmsSender.WEBSMS, rows.get(0).getGatewayId());
            assertEquals("OK", rows.get(0).getStatus());
            // The settings drop the number and the user, but the gateway id is still written.
            assertNull(rows.get(1).getMobilePhoneNr());
            assertNull(rows.get(1).getUserIdId());
            assertEquals(SmsSender.WEBSMS, rows.get(1).getGatewayId());

            // A deleted user is detached from the history, the rows stay.
            history.clearUserFields(77L, c);
            assertNull(history.findById(rows.get(0).getId(), c).getUserIdId());
            // Only the user id of the first row is cleared, and its number stays.
            assertEquals("+49 170 1234567", history.findById(rows.get(0).getId(), c).getMobilePhoneNr());
        } finally {
            c.rollback();
            context.release(c);
        }
    }
}
