/*
 * Checks that expireSessions removes a session that has ended, here a SourceSession of org 7 with
 * no aliases, so that containsSession no longer finds it by org and id.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SessionStoreTest {

    @Test
    void expiryRemovesAnEndedSessionOfAnOrgWithoutAliases() {
        SessionStore store = new SessionStore();
        ServerSession session = new SourceSession("server", null, null, null, 7L);
        store.addSession(session);
        assertTrue(store.containsSession(7L, session.getSessionId()));

        session.endSession();
        store.expireSessions();

        assertFalse(store.containsSession(7L, session.getSessionId()));
    }
}
