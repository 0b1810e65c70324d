package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session of a token login: the issuer, state and redirect URI of the client, and the short-term
 * and long-term tokens issued for it.
 */
public class AuthSessionData extends ServerSession {

    private String issuer;
    private String state;
    private String redirectUri;
    private JwtClaims shortTermToken;
    private JwtClaims longTermToken;
    /** The transaction the user confirms with the session (transaction release), null for a login. */
    private String transactionInfo;
    private String transactionTitle;

    public AuthSessionData(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 8;
    }

    public void setClientParameters(String issuer, String state, String redirectUri) {
        this.issuer = issuer;
        this.state = state;
        this.redirectUri = redirectUri;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getState() {
        return state;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(String transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public String getTransactionTitle() {
        return transactionTitle;
    }

    public void setTransactionTitle(String transactionTitle) {
        this.transactionTitle = transactionTitle;
    }

    /** A copy of the short-term token, null without one. */
    public JwtClaims getShortTermToken() {
        return shortTermToken == null ? null : shortTermToken.copy();
    }

    public void setShortTermToken(JwtClaims shortTermToken) {
        this.shortTermToken = shortTermToken;
    }

    public void setLongTermToken(JwtClaims longTermToken) {
        this.longTermToken = longTermToken;
    }

    /**
     * A copy of the long-term token, null without one; renewed, it is issued now with the same
     * validity span (exp - iat, in seconds).
     */
    public JwtClaims getLongTermToken(boolean renewed) {
        if (longTermToken == null) {
            return null;
        }
        final JwtClaims token = longTermToken.copy();
        if (renewed && token.getClaim("exp") != null && token.getClaim("iat") != null) {
            final long span = Long.parseLong(String.valueOf(token.getClaim("exp"))) - Long.parseLong(String.valueOf(token.getClaim("iat")));
            final long now = System.currentTimeMillis() / 1000L;
            token.setIssuedAt(now);
            token.setExpiration(now + span);
        }
        return token;
    }
}
