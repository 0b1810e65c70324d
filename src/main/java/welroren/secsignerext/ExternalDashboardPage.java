/*
 * DashboardPage2 under a separate class name; it adds no behaviour of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class ExternalDashboardPage extends DashboardPage2 {

    public ExternalDashboardPage(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
    }
}
