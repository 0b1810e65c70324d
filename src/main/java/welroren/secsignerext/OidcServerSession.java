package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of a relying party's login at this server as an OpenID provider.
 */
public class OidcServerSession extends ServerSession {

    public OidcServerSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 9;
    }
}
