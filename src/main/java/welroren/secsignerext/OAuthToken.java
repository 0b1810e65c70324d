/*
 * Holds a token string bound to its OAuth session. The creation time, in milliseconds since the
 * epoch, is taken at construction. A null session or value makes construction throw.
 */
package welroren.secsignerext;

import java.util.Objects;

public class OAuthToken {

    private OAuthSession session;

    private String value;

    private long createdAt;

    public OAuthToken(final OAuthSession oAuthSession, final String value) {
        this.createdAt = System.currentTimeMillis();

        this.session = oAuthSession;
        Objects.requireNonNull(oAuthSession, "oAuthSession to construct an OAuthToken is null.");
        this.value = value;
        Objects.requireNonNull(value, "value to construct an OAuthToken is null.");
    }

    public OAuthSession getSession() {
        return session;
    }

    public String getValue() {
        return value;
    }

    public long getCreatedAt() {
        return createdAt;
    }
    
}
