/*
 * Serves the validator page for logged-in users. The verification data right is checked before the
 * common portal handling runs, and the empty page renders the validator template.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureValidatorPage extends SignaturePortalPage {

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        // Comes first, so a caller without the right is refused before any base handling runs.
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
        super.handleRequest(requestContext, connection);
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return renderPage("signatureportal/signatureportal_signaturevalidator.html");
    }
}
