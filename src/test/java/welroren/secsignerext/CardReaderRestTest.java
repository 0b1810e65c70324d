package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/**
 * The card readers of the server as a user's requests reach CardReaderRest through the route, in a
 * schema of their own in the database "test".
 */
class CardReaderRestTest {

    @Test
    void aUserWithoutTheRightToACardReaderCanNeitherUnblockItNorChangeItsPin() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_cardreader_", true)) {
            Connection conn = database.open();
            Long orgId = database.org(conn, "cards", null).getId();
            UserId anna = new UserId();
            anna.setId(database.user(conn, orgId, "anna", null, null).getUserIdId());
            for (String action : new String[] {"unblock", "changepin"}) {
                RestRequest request = TestRoute.route("GET", "/rest/v1/CardReader/1/" + action, orgId, new UserIdSession(anna, orgId), conn);
                assertEquals(403, assertThrows(RestException.class, () -> request.execute(database.getContext(), conn)).getStatus());
            }
        }
    }
}
