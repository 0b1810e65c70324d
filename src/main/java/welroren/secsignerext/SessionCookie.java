package welroren.secsignerext;

import java.util.Objects;

/**
 * A cookie the server sets (or deletes) with a response: by default HttpOnly, Secure, with path
 * "/" and SameSite=Lax.
 */
public class SessionCookie {

    private final String key;
    private final String value;
    private final String path;
    private final boolean httpOnly;
    private final boolean deleting;
    private final boolean secure;

    public SessionCookie(String key, String value) {
        this(key, value, null, true, false, true);
    }

    /**
     * @param path     the cookie path, "/" when null
     * @param deleting whether the cookie is sent to delete it at the client
     */
    public SessionCookie(String key, String value, String path, boolean httpOnly, boolean deleting, boolean secure) {
        this.key = Objects.requireNonNull(key, "A cookie needs a name.");
        this.value = value == null ? "" : value;
        this.path = path == null ? "/" : path;
        this.httpOnly = httpOnly;
        this.deleting = deleting;
        this.secure = secure;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isDeleting() {
        return deleting;
    }

    /** The value of the Set-Cookie header. */
    public String getHeaderValue() {
        StringBuilder sb = new StringBuilder(key).append('=').append(deleting ? "" : value).append("; Path=").append(path);
        if (deleting) {
            sb.append("; Max-Age=0");
        }
        if (httpOnly) {
            sb.append("; HttpOnly");
        }
        if (secure) {
            sb.append("; Secure");
        }
        return sb.append("; SameSite=Lax").toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionCookie && key.equals(((SessionCookie) o).key) && value.equals(((SessionCookie) o).value)
                && deleting == ((SessionCookie) o).deleting;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return getHeaderValue();
    }
}
