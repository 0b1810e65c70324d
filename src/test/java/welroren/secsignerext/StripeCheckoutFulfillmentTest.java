/*
 * Runs a one-time package purchase end to end against a schema of its own and a local Stripe API
 * server stub. The test builds the orgs, Stripe config and package template with SQL, opens a
 * checkout session through StripeApi, and records the transaction and pending contingent. It then
 * sends signed webhook events and polls, because fulfilment runs in the background, first showing
 * that an unpaid session yields no package and then that a paid one does. Setup points
 * RequestContext.current() at the test context, and the shared connection is registered with
 * ServiceLocator so that the services work on it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import payment.StripeApiStub;
import welroren.common.PropertyUtil;
import welroren.mobile.bo.CntngntTemplate;

/**
 * A tenant buys a one-time package: the checkout is opened at the payment provider stand-in and
 * stays unpaid, so the webhook event fulfils nothing; once the test marks the session paid in the
 * stand-in, the next event turns it into the tenant's contingent with the package.
 */
class StripeCheckoutFulfillmentTest {

    /**
     * The timestamp gives each run a fresh schema, which tearDown drops with all its tables.
     */
    private static final String SCHEMA = "t_stripe_checkout_" + System.currentTimeMillis();
    private static final String WEBHOOK_SECRET = "whsec_stand_in";

    private static StripeApiStub provider;
    private static RequestContext context;
    private static ConnectionSettings database;

    @BeforeAll
    static void setUp() throws Exception {
        // StripeApi reaches the stub through the stripeApiUrl property set below.
        provider = new StripeApiStub(0, "sk_test_stand_in");
        PropertyUtil props = new PropertyUtil();
        props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
        props.setProperty("main.DbUser", "postgres");
        props.setProperty("main.Schema", SCHEMA);
        props.setProperty("stripeApiUrl", provider.getUrl());
        context = new RequestContext(new ServerConfig(props));
        database = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
        database.setupDatabase(false);
        // StripeApi and the fulfillment worker work with RequestContext.current()
        Field current = RequestContext.class.getDeclaredField("instance");
        // setAccessible lets the reflective write succeed whatever the field's access modifier is.
        current.setAccessible(true);
        current.set(null, context);
    }

    @AfterAll
    static void tearDown() throws Exception {
        provider.close();
        Connection c = database.getConnection();
        try (Statement stmt = c.createStatement()) {
            // CASCADE drops the tables inside the schema too, and the commit is needed because
            // this connection does not commit on its own.
            stmt.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
            c.commit();
        } finally {
            database.releaseConnection(c);
        }
    }

    @Test
    void paidCheckoutBecomesContingent() throws Exception {
        Connection c = context.acquireConnection();
        try {
            // Services fetched from the locator run their SQL on this same connection and
            // therefore inside its transaction.
            ServiceLocator.getInstance().register(Connection.class, c);
            // The vendor org owns the template, and the buyer is its child org that makes the
            // purchase.
            long parent = insert(c, "INSERT INTO org (name, shortname) VALUES (?, ?) RETURNING orgid", "Vendor", "vendor");
            long tenant = insert(c, "INSERT INTO org (name, shortname, parentid) VALUES (?, ?, ?) RETURNING orgid", "Buyer", "buyer", parent);
            insert(c, "INSERT INTO stripeconfig (orgid, liveenv, stripeapikeytest, webhookkeytest) VALUES (?, ?, ?, ?) RETURNING orgid",
                    tenant, 0, "sk_test_stand_in", WEBHOOK_SECRET);
            // The template is priced 990 in eur and grants 10 simple signatures, which the final
            // check looks for in the package.
            insert(c, "INSERT INTO cntngnttemplate (orgid, cntngntpaytypeid, runtime, deactivated, pricecurrency, priceamount, name, simplesig, advancedsig,"
                    + " advancedseal, qualifiedsealid, qualifiedsig, qualifiedseal, simplermtsig, advancedrmtsig, qualifiedrmtsig, qualifiedrmtseal, identification, sms,"
                    + " ulsimplesig, uladvancedsig, uladvancedseal, ulqualifiedsealid, ulqualifiedsig, ulqualifiedseal, ulsimplermtsig, uladvancedrmtsig,"
                    + " ulqualifiedrmtsig, ulqualifiedrmtseal, ulidentification, ulsms) VALUES (?, ?, ?, 0, 'eur', 990, 'Pack10', 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,"
                    + " 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) RETURNING cntngnttemplateid", parent, PayType.ONE_TIME, RuntimeType.UNLIMITED);
            // The template is stored under the vendor but looked up for the tenant.
            CntngntTemplate template = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findByNameAndOrg("Pack10", tenant);

            // what the payment resource does for a one-time package
            String customer = StripeApi.createCustomer(tenant, "buyer@example.org");
            JsonObject session = StripeApi.createCheckoutSession(false, customer,
                    List.of(new LineItemParam("Pack 10").setUnitAmount(990).setCurrency("eur").putMetadata("TEMPLATE", "Pack10")),
                    "/rest/v2/UserContingentPayment/Success/{CHECKOUT_SESSION_ID}", "/rest/v2/UserContingentPayment/Failure/{CHECKOUT_SESSION_ID}", tenant);
            String sessionId = session.getString("id");
            // Records the transaction for the session with the status the session has when
            // created, which is unpaid here.
            Long transactionId = ServiceLocator.getInstance().getService(StripeTaDao.class).createStripeTa(tenant, sessionId, 77L, "buyer", 1, false,
                    session.getString("payment_status"), session.getString("status"));
            ServiceLocator.getInstance().getService(StripeTaContingentServiceInterface.class).createContingent(template, transactionId, tenant);
            // Committing makes the rows visible to the fulfilment that runs on other connections.
            c.commit();
            assertEquals("unpaid", session.getString("payment_status"));

            // the webhook's request ends at the licence; below that check its events are received
            RestException refused = assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v2/StripeWebhook", "application/json",
                    event(sessionId), tenant, null, c).execute(context, c));
            // The licence check stops the route before any event is processed, so the handler is
            // called directly below.
            assertTrue(refused.getMessage().contains("Stripe is disabled in the licence"), refused.getMessage());
            // the event of an unpaid session is fetched and fulfils nothing
            assertThrows(RestException.class, () -> StripeWebhookHandler.receiveEvent(event(sessionId), "t=1,v1=00", tenant));
            assertEquals(sessionId, StripeWebhookHandler.receiveEvent(event(sessionId), sign(event(sessionId)), tenant));
            // Polls for up to 100 × 100 ms, about 10 s, until the background fulfilment has
            // fetched the session from the provider.
            for (int i = 0; i < 100 && !provider.getRequests().contains("GET /v1/checkout/sessions/" + sessionId); i++) {
                Thread.sleep(100);
            }
            assertTrue(provider.getRequests().contains("GET /v1/checkout/sessions/" + sessionId));
            // Fetching an unpaid session must not create any package for the transaction.
            assertEquals(0, count(c, "SELECT count(*) FROM usrcntngntpckg WHERE stripetaid = ?", transactionId));

            // only the test can pay: it marks the session in the stand-in's store
            Map<String, Object> stored = provider.getObject(sessionId);
            stored.put("status", "complete");
            stored.put("payment_status", "paid");
            StripeWebhookHandler.receiveEvent(event(sessionId), sign(event(sessionId)), tenant);
            // Polls for up to 200 × 100 ms, about 20 s, and rolls back each time, so the next
            // count runs in a fresh transaction and sees what the worker has committed.
            for (int i = 0; i < 200 && count(c, "SELECT count(*) FROM usrcntngntpckg WHERE stripetaid = ?", transactionId) == 0; i++) {
                Thread.sleep(100);
                c.rollback();
            }
            // The join checks that the package belongs to the tenant's contingent and carries the
            // template's 10 simple signatures.
            assertEquals(1, count(c, "SELECT count(*) FROM usrcntngntpckg p JOIN usercontingent u ON u.usercontingentid = p.usercontingentid"
                    + " WHERE p.stripetaid = ? AND u.orgid = ? AND p.simplesig = 10", transactionId, tenant));
        } finally {
            // Discards anything left uncommitted; the committed rows go when the schema is
            // dropped.
            c.rollback();
            context.release(c);
        }
    }

    /**
     * The event carries only the session id and type, so the handler must fetch the session to
     * learn whether it is paid.
     */
    private static String event(String sessionId) {
        return "{\"id\":\"evt_1\",\"object\":\"event\",\"type\":\"checkout.session.completed\",\"data\":{\"object\":{\"id\":\"" + sessionId
                + "\",\"object\":\"checkout.session\"}}}";
    }

    /**
     * Builds a Stripe-Signature header: t is the time in seconds, and v1 is the hex HMAC-SHA256 of
     * "t.payload" keyed with the webhook secret, for example "t=1700000000,v1=<64 hex digits>".
     */
    private static String sign(String payload) throws Exception {
        String t = Long.toString(System.currentTimeMillis() / 1000);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(WEBHOOK_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return "t=" + t + ",v1=" + HexFormat.of().formatHex(mac.doFinal((t + '.' + payload).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Runs a query that returns a single row and reads its first column as a long, which suits
     * both INSERT … RETURNING and count queries.
     */
    private static long insert(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * A count query also yields one row with one long, so it reuses insert.
     */
    private static long count(Connection c, String sql, Object... values) throws Exception {
        return insert(c, sql, values);
    }
}
