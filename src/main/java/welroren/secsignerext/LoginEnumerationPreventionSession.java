package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Stand-in session given for an unknown login identifier, so that a login answers alike whether the account exists or not.
 */
public class LoginEnumerationPreventionSession extends ServerSession {

    public LoginEnumerationPreventionSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 26;
    }
}
