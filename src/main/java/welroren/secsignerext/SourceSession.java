package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of a login that starts from a login source rather than a login identifier.
 */
public class SourceSession extends ServerSession {

    private final LoginSource source;

    public SourceSession(String serverId, LoginSource source, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, null, clientAddress, clientUserAgent, orgId);
        this.source = source;
    }

    @Override
    public int getSessionType() {
        return 13;
    }

    public LoginSource getSource() {
        return source;
    }
}
