/*
 * SignaturePortalDashboardPage under a separate class name; it inherits the template and rendering
 * unchanged.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class ExternalSignaturePortalDashboardPage extends SignaturePortalDashboardPage {

    public ExternalSignaturePortalDashboardPage(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
    }
}
