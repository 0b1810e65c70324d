/*
 * Routes an eID request by its path: SAML requests and responses go to EidSamlProcessor, OIDC
 * responses go to OidcDiscoveryClient, and any other path is only logged.
 */
package welroren.secsignerext;

public class EidRequestHandler extends SecSignIdWebServerRequest
{
    protected EidRequestHandler(WebServerConnection connection,
                                        IncomingHttpRequest request,
                                        RequestPath requestPath,
                                        Long requestId,
                                        ServerSession serverSession)
    {
        super(connection, request, requestPath, requestId, serverSession);
    }


    @Override
    protected void dispatch()
    {
        // No response is sent for an unmatched path; only an error is logged.
        if (getRequestPath().isEidSamlRequest() || getRequestPath().isEidSamlResponse())
            EidSamlProcessor.process(this);
        else if (getRequestPath().isEidOidcResponse())
            OidcDiscoveryClient.process(this);
        else
            Logger.logError("Can't process eID request for path " + getRequestPath());
    }

}
