package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of an administrator at the server's administration pages.
 */
public class AdminSession extends ServerSession {

    public AdminSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 12;
    }
}
