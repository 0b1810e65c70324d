/*
 * Serves the Swagger description of the XS2A REST API, version v1, under the base path
 * /rest/xs2a/v1/. Only read methods are allowed: createHandler wraps this request in a
 * SwaggerPage, and handleRequest stores the description built by SwaggerBuilder in result. Update
 * and delete always throw methodNotAllowed.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.Set;
import welroren.secsignerext.HtmlPage;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestRequest;
import welroren.secsignerext.SessionServer;
import welroren.secsignerext.SwaggerBuilder;
import welroren.secsignerext.SwaggerPage;

public class Xs2aSwaggerService extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    public HtmlPage createHandler(final Connection psdCon) {
        return new SwaggerPage(this);
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection psdCon) {
        // The description text embeds the running server version, so it changes with the server.
        // The three class names are handed to SwaggerBuilder together with the title, version v1
        // and the base path.
        result = SwaggerBuilder.buildSwagger(this, ctx, "SecSign ID REST Api",
                "Swagger description for SecSign ID Server for PSD2/XS2A to start a two step "
                        + "authentication for AIS (account information system) and PIS (payment initiation system). "
                        + "SecSign ID Server Version is " + SessionServer.getVersion() + ".",
                "v1", "/rest/xs2a/v1/",
                new String[]{
                        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth",
                        "welroren.secsignid.rest.xs2a.v1.XS2AToken",
                        "welroren.secsignid.rest.xs2a.v1.Key"});
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }
}
