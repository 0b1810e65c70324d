/*
 * Marks a server session as a certificate enrollment session: the constructor hands every login
 * value to ServerSession unchanged, and only the session type differs.
 */
package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of a user enrolling for a certificate.
 */
public class CertificateEnrollmentSession extends ServerSession {

    public CertificateEnrollmentSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 3;
    }
}
