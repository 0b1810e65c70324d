/*
 * Server session that carries the state of an OpenID Connect login. setOidcParameters stores the
 * issuer, state, nonce, client and redirect URI together, and the getters return them later; all
 * of them are null until that call. The session reports type 2, has no page template and does no
 * database initialisation.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcClient;

public class OidcSession extends ServerSession
{

    private String issuer;
    private String state;
    private String nonce;
    private OidcClient oidcClient;

    private String redirectUri;

    public OidcSession(String loginName, String sessionId, InetAddress clientAddr, String clientName,
            Long orgId)
    {
        super(loginName, sessionId, clientAddr, clientName, orgId);
    }

    @Override
    public void setLoginName(String loginName)
    {
        super.setLoginName(loginName);
    }

    /**
     * Overwrites all five values at once, so it must run before any getter's result is relied on,
     * since the fields start as null.
     */
    public void setOidcParameters(String issuer, String state, String nonce, OidcClient oidcClient, String redirectUri)
    {
        this.issuer = issuer;
        this.state = state;
        this.nonce = nonce;
        this.oidcClient = oidcClient;
        this.redirectUri = redirectUri;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getState()
    {
        return state;
    }

    public String getNonce()
    {
        return nonce;
    }

    public OidcClient getOidcClient()
    {
        return oidcClient;
    }

    public String getRedirectUri()
    {
        return redirectUri;
    }

    @Override
    public int getSessionType()
    {
        return 2;
    }

    @Override
    protected void initSession(Connection dbConnection)
    {
    }

    @Override
    protected String getTemplateName()
    {
        return null;
    }

}
