/*
 * REST endpoint limited to read methods whose request handler only checks the payment licence flag
 * and adds nothing to the result. Its HTML view fills the payments details pattern from the
 * current result map, and updates and deletes are rejected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PaymentDetailsEndpoint extends RestRequest {
    private static final Set<Integer> readOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
        // Without the payment licence flag, the request fails with status 503 after logging an
        // error.
        if(!requestContext.getLicence().isPaymentEnabled()) {
            Logger.logError("Payment is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new RestException("Payment not enabled on the server.", 503);
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        final StringBuilder html = getPattern("pattern/pattern_payments_details.html");
        // Pattern placeholders are replaced from the result map converted to strings.
        StringUtil.replacePatterns(html, toStringMap(result));
        return html;
    }
}
