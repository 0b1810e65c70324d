package welroren.secsignerext;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A URL of the form scheme://[user@]host[:port][/path][?query][#fragment], also with a compound
 * scheme such as "jdbc:postgresql". Without a port the default port of http (80) and https (443)
 * applies, for other schemes -1.
 */
public class HttpUrl {

    private final String url;
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final String query;

    public HttpUrl(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("No URL given.");
        }
        this.url = url.trim();
        int schemeEnd = this.url.indexOf("://");
        if (schemeEnd <= 0) {
            throw new MalformedURLException("No scheme in the URL: " + url);
        }
        this.scheme = this.url.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        String rest = this.url.substring(schemeEnd + 3);
        int fragment = rest.indexOf('#');
        if (fragment >= 0) {
            rest = rest.substring(0, fragment);
        }
        int q = rest.indexOf('?');
        this.query = q < 0 ? null : rest.substring(q + 1);
        if (q >= 0) {
            rest = rest.substring(0, q);
        }
        int slash = rest.indexOf('/');
        this.path = slash < 0 ? "" : rest.substring(slash);
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        int colon = authority.startsWith("[") ? authority.indexOf(':', authority.indexOf(']')) : authority.lastIndexOf(':');
        if (colon >= 0) {
            try {
                this.port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new MalformedURLException("Invalid port in the URL: " + url);
            }
            this.host = authority.substring(0, colon);
        } else {
            this.host = authority;
            this.port = "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
        }
        if (host.isEmpty()) {
            throw new MalformedURLException("No host in the URL: " + url);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The path, starting with '/', or "" when the URL has none. */
    public String getPath() {
        return path;
    }

    /** The query without '?', or null. */
    public String getQuery() {
        return query;
    }

    /** Scheme, host, port as given and path without a trailing '/'; no query. */
    public String getBaseUrl() {
        int end = url.length();
        for (char c : new char[] { '?', '#' }) {
            int i = url.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return StringUtil.removeTrailing(url.substring(0, end), "/");
    }

    // ------------------------------------------------------------------ static helpers

    /** Whether the URL has a scheme ("https://...") and so does not depend on the page it is used on. */
    public static boolean isAbsolute(String url) {
        return url != null && url.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
    }

    /** The host of the URL, or null when it is no valid URL. */
    public static String getHost(String url) {
        try {
            return new HttpUrl(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The name of the machine this server runs on, to tell servers apart in messages. */
    public static String getServerUrl() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** The URL with the query part ("a=b") added after '?' or '&amp;'. */
    public static String append(String url, String queryPart) {
        if (StringUtil.isEmpty(queryPart)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&") + queryPart;
    }

    public static String withQuery(String url, String queryPart) {
        return append(url, queryPart);
    }

    /** The URL with the URL-encoded parameter (name, value) added. */
    public static String addParameter(String url, Pair<String, String> parameter) {
        return append(url, StringUtil.urlEncode(parameter.getFirst()) + "=" + StringUtil.urlEncode(StringUtil.nullToEmpty(parameter.getSecond())));
    }

    /** The URL-decoded parameters of a query ("a=1&amp;b=2"); repeated names get their values joined with ','. */
    public static Map<String, Object> parseQuery(String query) {
        return new LinkedHashMap<>(StringUtil.parseKeyValuePairs(query, '&', '='));
    }
}
