/*
 * Tests the anonymizing of external users. Each of the two tests creates a throwaway schema in
 * try-with-resources, registers an external user, links it to user id 77 and seeds history rows
 * for 77. It then routes a PUT of anonymize_externaluser=true to the remote signature
 * configuration and calls applyShadowAccounts on the handler. Finally it reads the rows back to
 * see which fields were cleared and which were kept.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;

/**
 * Posting anonymize_externaluser=true to the remote signature configuration clears the personal
 * data of the org's external users and the user fields of their SMS history (UserAnonymizer).
 */
class ExternalUserAnonymizeTest {

    @Test
    void anonymizingExternalUsersClearsTheirDataAndTheirHistory() throws Exception {
        // try-with-resources closes the database even when an assertion fails.
        try (TestDatabase database = TestDatabase.create("t_anon_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Long org = database.org(conn, "anon", null).getId();
            ExternalUserDao2 users = DaoFactory.getDaoWithContext(ExternalUserDao2.class, context);
            // Registered with address, phone number and first and last name in the org.
            ExternalUser signer = users.registerExternalUser("signer@example.org", "+49 170 1234567", null, "Sam",
                    "Signer", null, false, org, conn);
            ExternalUser linked = new ExternalUser();
            linked.setUserIdId(77L);
            ExternalUser byId = new ExternalUser();
            byId.setId(signer.getId());
            // Sets user id 77 on the row whose id matches, so the history rows below that carry 77
            // belong to this external user.
            users.updateMatching(linked, byId, conn);
            SmsHistoryDao history = DaoFactory.getDaoWithContext(SmsHistoryDao.class, context);
            SmsHistory sms = new SmsHistory();
            sms.setOrgId(org);
            sms.setUserIdId(77L);
            sms.setFirstName("Sam");
            sms.setEmailAddress("signer@example.org");
            sms.setMobilePhoneNr("+49 170 1234567");
            // The SMS history row repeats the user's name, address and phone number under user id
            // 77.
            history.insert(sms, conn);

            UserId admin = new UserId();
            admin.setId(1L);
            RestRequest handler = TestRoute.route("PUT", "/rest/v1/RemoteSignatureConfiguration", "application/json",
                    "{\"anonymize_externaluser\":\"true\"}", org, new UserIdSession(admin, org), conn);
            // The route has to resolve to RemoteSigConfigHandler before applyShadowAccounts is
            // called on it.
            assertEquals(RemoteSigConfigHandler.class, handler.getClass());
            handler.applyShadowAccounts(context, conn);

            ExternalUser cleared = users.getById(signer.getId(), conn);
            assertNull(cleared.getFirstName());
            assertNull(cleared.getEmailAddress());
            // The plain address is cleared, but the row keeps the value hashUsername gives for the
            // former address.
            assertEquals(ExternalUserDao2.hashUsername("signer@example.org"), cleared.getEmailAddressSha256());
            SmsHistory row = history.findById(sms.getId(), conn);
            // The history row loses its user link and personal fields.
            assertNull(row.getUserIdId());
            assertNull(row.getFirstName());
            assertNull(row.getEmailAddress());
            // The phone number in the history is kept.
            assertEquals("+49 170 1234567", row.getMobilePhoneNr());
        }
    }

    @Test
    void anonymizingExternalUsersClearsNameAndDepartmentInTheirVerificationAndSignatureHistory() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_anon2_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Long org = database.org(conn, "anon", null).getId();
            ExternalUserDao2 users = DaoFactory.getDaoWithContext(ExternalUserDao2.class, context);
            // Registered without a phone number; this test seeds only verification and signature
            // history.
            ExternalUser signer = users.registerExternalUser("signer@example.org", null, null, "Sam", "Signer", null, false, org, conn);
            ExternalUser linked = new ExternalUser();
            linked.setUserIdId(77L);
            ExternalUser byId = new ExternalUser();
            byId.setId(signer.getId());
            users.updateMatching(linked, byId, conn);
            // Both history services are built directly on the context and the default DAO config.
            IdentVerifyHstryService identHistory = new IdentVerifyHstryService(context, DaoConfig.getInstance());
            IdentVerifyHstry ident = new IdentVerifyHstry();
            ident.setOrgId(org);
            ident.setUserIdId(77L);
            ident.setUserName("sam");
            ident.setDepartment("Sales");
            identHistory.insert(ident, conn);
            RemoteSigHstryService sigHistory = new RemoteSigHstryService(context, DaoConfig.getInstance());
            RemoteSigHstry sig = new RemoteSigHstry();
            sig.setOrgId(org);
            sig.setUserIdId(77L);
            sig.setUserName("sam");
            sig.setDepartment("Sales");
            sigHistory.insert(sig, conn);

            UserId admin = new UserId();
            admin.setId(1L);
            TestRoute.route("PUT", "/rest/v1/RemoteSignatureConfiguration", "application/json", "{\"anonymize_externaluser\":\"true\"}",
                    org, new UserIdSession(admin, org), conn).applyShadowAccounts(context, conn);

            IdentVerifyHstry identRow = identHistory.findById(ident.getId(), conn);
            // Comparing lists checks all three fields in one assertion and shows all of them on
            // failure.
            assertEquals(Arrays.asList(null, null, null), Arrays.asList(identRow.getUserIdId(), identRow.getUserName(), identRow.getDepartment()));
            RemoteSigHstry sigRow = sigHistory.findById(sig.getId(), conn);
            assertEquals(Arrays.asList(null, null, null), Arrays.asList(sigRow.getUserIdId(), sigRow.getUserName(), sigRow.getDepartment()));
        }
    }
}
