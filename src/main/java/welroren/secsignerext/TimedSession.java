/*
 * Server session of type 17 whose lifetime comes from configuration. It holds one free string
 * value that callers set and read, and it has no template and no database initialisation.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;

public class TimedSession extends ServerSession {

    private String value;

    /**
     * Create a new time-restricted/lifetime-limitied Web-Session.
     */
    public TimedSession(String loginName, String sessionId, InetAddress clientAddr,
                        String clientName, Long orgId) {
        super(loginName, sessionId, clientAddr, clientName, orgId);

        // Configured minutes become seconds; for example, 5 minutes gives a timeout of 300.
        this.timeoutSeconds = getSessionTimeoutConfig().getChangedMobileNumberSessionTimeoutMinutes() * 60L;
    }

    @Override
    public int getSessionType() {
        return 17;
    }

    @Override
    protected void initSession(Connection dbConnection) {
    }

    @Override
    protected String getTemplateName() {
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
