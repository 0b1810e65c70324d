package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The URLs handed to the SecSign ID app: the URL scheme the app is registered for (restore and
 * create links such as "secsignid://restore?...") and the address of the ID server the app talks
 * to. Both come from the server configuration.
 */
public class UrlFactory {

    /** The scheme the SecSign ID app registers when no "appId" is configured. */
    public static final String DEFAULT_SCHEME = "secsignid";

    private final ServerConfig config;

    public UrlFactory(ServerConfig config) {
        this.config = config;
    }

    /**
     * The URL scheme of the app links: the configured "appId", else {@value #DEFAULT_SCHEME}.
     */
    public String getScheme() {
        String appId = config.getAppId();
        return StringUtil.hasText(appId) ? appId : DEFAULT_SCHEME;
    }

    /**
     * The ID server URL the app of the organisation uses: "idServerUrl.&lt;orgId&gt;", else
     * "idServerUrl", else the server's base URL.
     *
     * @throws MalformedURLException if none is configured or the configured one is no URL
     */
    public URL getServerUrl(Long orgId) throws MalformedURLException {
        String url = config.getIdServerUrl(orgId);
        if (!StringUtil.hasText(url)) {
            url = config.getBaseUrl();
        }
        if (!StringUtil.hasText(url)) {
            throw new MalformedURLException("Neither an ID server URL nor a base URL is configured for org " + orgId + ".");
        }
        return new URL(url);
    }

    /**
     * The URL of the ID server with the given host name (the server id of an authentication
     * session), with the scheme, port and path of the configured base URL.
     *
     * @throws MalformedURLException if no base URL is configured or it is no URL
     */
    public URL buildUrl(String serverId) throws MalformedURLException {
        String baseUrl = config.getBaseUrl();
        if (!StringUtil.hasText(baseUrl)) {
            throw new MalformedURLException("No base URL is configured.");
        }
        URL base = new URL(baseUrl);
        if (!StringUtil.hasText(serverId)) {
            return base;
        }
        return new URL(base.getProtocol(), serverId, base.getPort(), base.getPath());
    }
}
