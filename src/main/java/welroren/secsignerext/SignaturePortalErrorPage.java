/*
 * Error page using the signature-portal error pattern. Without a logged-in user it first inserts
 * the dashboard content itself, then runs the normal fill.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class SignaturePortalErrorPage extends ErrorPageBase {

    public SignaturePortalErrorPage(SecSignIdWebServerRequest request, Throwable error, Connection connection) {
        super(request, error, connection);
        // Replaces the default error pattern path before any rendering reads it.
        setErrorPage("signatureportal/signatureportal_error.html");
    }

    @Override
    protected void fillPlaceholders(StringBuilder pattern) {
        // With a user, only the inherited fill runs.
        if (this.getUser() != null ) {
            //logged in
            super.fillPlaceholders(pattern);
        } else {
            //not logged in
            replacePlaceholder(getDashboardTemplate(), pattern, "%dashboard_template%");
            //replace generic with localized placeholders
            super.fillPlaceholders(pattern);
        }
    }

}
