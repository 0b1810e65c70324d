/*
 * Sets up its own schema, named with the current time, on a local PostgreSQL server, with the
 * server's SMS gateway URL pointed at a loopback stub. It puts the test's RequestContext into the
 * static instance field and into the ServiceLocator, inserts an org and saves an SMS provider for
 * it. It then expects AuthService.sendSmsOtp to throw EmailPatternException with a licence
 * message, and expects the stub to have received nothing. The finally blocks put the old context
 * back, reset the locator, drop the schema and close the pool, in that order.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import smsgateway.SmsGatewayStub;
import welroren.common.PropertyUtil;
import welroren.bo.Org;
import welroren.user.bo.SmsProvConfig;

/**
 * A one-time password goes by SMS only when the licence allows SMS: without it nothing reaches the
 * gateway of the server settings (the stand-in on loopback), though the org has a provider.
 */
class SmsOtpTest {

    @Test
    void smsOtpIsRefusedWithoutTheSmsLicence() throws Exception {
        String schema = "t_smsotp_" + System.currentTimeMillis();
        try (SmsGatewayStub gateway = new SmsGatewayStub(0, "tok", "key", "secret")) {
            PropertyUtil props = new PropertyUtil();
            props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
            props.setProperty("main.DbUser", "postgres");
            props.setProperty("main.Schema", schema);
            props.setProperty("smsGatewayUrl", gateway.getUrl());
            RequestContext context = new RequestContext(new ServerConfig(props));
            ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings().setupDatabase(false);
            Connection conn = context.acquireConnection();
            ServiceLocator locator = ServiceLocator.getInstance();
            // AuthService builds some DAOs for RequestContext.current(): this test's context meanwhile.
            Field current = RequestContext.class.getDeclaredField("instance");
            current.setAccessible(true);
            // The previous value is kept so that the finally block can restore it for the tests
            // that follow.
            Object previous = current.get(null);
            current.set(null, context);
            try {
                OrgConfigInheritance.initConfigs();
                // Resetting first leaves only this test's context and connection registered with
                // the locator.
                locator.reset();
                locator.register(RequestContext.class, context);
                locator.register(Connection.class, conn);
                Org org = new Org();
                org.setName("Otp");
                org.setShortName("otp");
                new BaseDao<Org>(context, DaoConfig.getInstance()) {
                    @Override
                    protected Org newEntity() {
                        return new Org();
                    }
                }.insert(org, conn);
                SmsProvConfig provider = new SmsProvConfig();
                provider.setWebSmsAccessToken("tok");
                provider.setSenderNameOrNmbr("SecSign");
                // Saved as the settings page does: one record per org, through updateOrgConfig.
                locator.getService(SmsProvConfigService.class).saveSmsProvConfig(provider, org.getId());

                AuthService auth = new AuthService(context);
                EmailPatternException refused = assertThrows(EmailPatternException.class, () -> auth.sendSmsOtp(
                        "+49 170 1234567", "Your code: [OTP]", "[OTP]", 77L, "anna", null, null, org.getId(), conn));

                assertTrue(refused.getMessage().contains("licence has SMS off"), refused.getMessage());
                // The empty gateway log shows that the refusal happens before any request is sent,
                // even though a provider is saved.
                assertEquals(0, gateway.getReceived().size());
            } finally {
                current.set(null, previous);
                locator.reset();
                try (Statement stmt = conn.createStatement()) {
                    // The transaction is rolled back first; then the schema and everything in it
                    // is dropped, and the drop is committed.
                    conn.rollback();
                    stmt.execute("DROP SCHEMA " + schema + " CASCADE");
                    conn.commit();
                } finally {
                    context.release(conn);
                    ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
                }
            }
        }
    }
}
