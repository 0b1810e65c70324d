package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

/**
 * A {@link RestRequest} which returns the documentation of the SecSign ID REST Api.
 * See {@link #createHandler(Connection)}.
 * <p/>
 */
public class SecSignIdRestApi extends RestRequest {

    private static final Set<Integer> methodsGetOnly = READ_METHODS;

    /**
     * GET only; POST and DELETE throw methodNotAllowed.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGetOnly;
    }

    /*
     * **********************************************************************************************
     * REST service
     * **********************************************************************************************
     */

    /**
     * Sends back the content for the REST api
     *
     * @param context
     * @param conn      Current database connection
     */
    @Override
    protected void handleRequest(final RequestContext context, final Connection conn) {

        // Builds the Swagger document for base path "/rest/hpp/v1", version "v1". Only the
        // Onboarding and Transaction data right prefixes are listed. A new REST group must be
        // added to this array to appear.
        this.result = SwaggerBuilder.buildSwagger(this, context,
                "SecSign ID REST Api",
                null,
                "v1",
                "/rest/hpp/v1",
                new String[] { "welroren.secsignid.rest.hpp.v1.Onboarding",
                        "welroren.secsignid.rest.hpp.v1.Transaction",
                        });
    }

    /*
     * *********************************************************************************************
     * POST NOT SUPPORTED!!!
     * ********************************************************************************************
     */

    /**
     * Not supported.
     *
     * @param context
     * @param conn      Current database connection
     *
     * @throws RestException
     */
    @Override
    protected void handleUpdate(final RequestContext context, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }


    /*
     * *********************************************************************************************
     * DELETE NOT SUPPORTED!!!
     * ********************************************************************************************
     */

    /**
     * Not supported.
     *
     * @param context
     * @param conn      Current database connection
     *
     * @throws RestException
     */
    @Override
    protected void handleDelete(final RequestContext context, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public HtmlPage createHandler(final Connection connection) {
        // HTML requests for this resource are served by a SwaggerPage built on this request.
        return new SwaggerPage(this);
    }
}
