/*
 * Answers a metrics request with the server's metrics as OpenMetrics text, but only when the
 * request's HTTP credentials match the username and password in the server configuration. It runs
 * without a database transaction.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

public class MetricsRequestHandler extends SecSignIdWebServerRequest
{
    protected MetricsRequestHandler(WebServerConnection connection,
                                        IncomingHttpRequest request,
                                        RequestPath requestPath,
                                        Long requestId,
                                        ServerSession serverSession)
    {
        super(connection, request, requestPath, requestId, serverSession);
    }
    
    
    /**
     * No attempt is made to open up a database connection.
     * @return false
     */
    @Override
    protected boolean usesDatabaseTransaction()
    {
        return false;
    }


    @Override
    protected void dispatch()
    {
        writeMetrics();
    }

    
    private final void writeMetrics()
    {
        final IncomingHttpRequest request = getRequest();
        final String givenHttpUsername = request.getAuthUser();
        final String givenHttpPassword = request.getAuthPassword();
        final ServerConfig config = RequestContext.current().getServerConfig();
        final String requiredHttpUsername = config.getMetricsHttpUsername();
        final String requiredHttpPassword = config.getMetricsHttpPassword();

        // If either required value is unset, every metrics request is refused, so metrics stay off
        // until both are configured.
        if (null == requiredHttpUsername || null == requiredHttpPassword)
            throw new RuntimeException("Will not allow the metrics request since no required HTTP "
                    + "username and password have been set in the properties file. "
                    + "Please set the properties metrics.http.username and metrics.http.password"
                    + " and restart SecPKI.");

        // equals is called on the configured values, so a request without credentials simply fails
        // the match instead of throwing on null.
        if (!requiredHttpUsername.equals(givenHttpUsername) || !requiredHttpPassword.equals(givenHttpPassword))
            throw new RuntimeException("Will not allow the metrics request since its HTTP username and password "
                    + "does not match the values specified in the properties "
                    + "metrics.http.username and metrics.http.password.");

        final Metrics metrics = RequestContext.current().metrics();
        final String metricsString = metrics.toOpenMetricsText();
        // The text is encoded as UTF-8 and sent as content named SecPKI-OpenMetrics.txt.
        final HttpContent content = new HttpContent(metricsString.getBytes(StandardCharsets.UTF_8), "SecPKI-OpenMetrics.txt");
        
        // Refusals and send failures surface as a RuntimeException from dispatch rather than as an
        // HTTP status chosen here.
        try { sendContent(200, content, false, false); }
        catch (final Exception exception)
        {
            throw new RuntimeException("Could not return the metrics response via HTTP to the client.", exception);
        }
    }
}
