/*
 * Dashboard page on the external signature-portal template. It reuses the assembly of
 * DashboardPage2 and then applies the inherited insertDashboardMenu.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class SignaturePortalDashboardPage extends DashboardPage2 {

    public SignaturePortalDashboardPage(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
        this.setTemplateName("secsignid-admin-dashboard-signatureportal-external.html");
    }

    @Override
    protected StringBuilder loadTemplate() {
        StringBuilder html = super.loadTemplate();
        // Runs after all DashboardPage2 inserts, so it works on the assembled page.
        insertDashboardMenu(html);
        return html;
    }
}
