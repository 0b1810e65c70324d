/*
 * Wraps a SoftkeyDownloadInfo in a server session of type 22 with its own cookie name. The log
 * prefix and hash id come from the ticket, the organization from the org id, and the display and
 * user names from the owner. Setup does nothing and the extra attributes are an empty map.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SoftkeyDownloadSession extends ServerSession {
    private final SoftkeyDownloadInfo info;
    private final Long sessionId2;

    public SoftkeyDownloadSession(String sessionToken, SoftkeyDownloadInfo info, InetAddress clientIp, String confirmationCode, Long authUserId) {
        super(sessionToken, null, clientIp, confirmationCode, authUserId);
        this.info = info;
        // Ten minutes: 10 * 60 = 600 seconds, replacing the inherited timeout.
        this.timeoutSeconds = 10 * 60L;
        // Shifts the creation time right by 4, keeps the low 32 bits through the int cast, then
        // negates; a created time of 160 gives 10, then -10.
        this.sessionId2 = (long) (-1 * (int) (this.getCreatedTime() >> 4));
    }

    @Override
    public int getSessionType() {
        return 22;
    }

    @Override
    protected String getSessionCookieName() {
        return "secsign-server-softkey-download-session-id";
    }

    @Override
    protected void initSession(Connection conn) {
    }

    @Override
    public Map<String, Object> getExtraAttributes(RequestContext rqCtx, Connection conn) {
        return new HashMap<>();
    }


    public @NotNull
    final String getTicket() {
        return info.getTicket();
    }

    @Override
    public @NotNull String getLogPrefix() {
        return this.getTicket();
    }

    @Override
    public final @NotNull
    Long getHashId() {
        // Computed from the ticket, so sessions with equal tickets get the same hash id.
        return hashToLong(info.getTicket());
    }

    @Override
    public @NotNull Long getOrgId() {
        return info.getOrgId();
    }

    @Override
    public String getDisplayName() {
        return info.getOwnerUsername();
    }

    @Override
    public String getUserName() {
        return info.getOwnerUsername();
    }

    public SoftkeyDownloadInfo getInfo() {
        return info;
    }
}
