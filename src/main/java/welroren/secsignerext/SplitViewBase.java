/*
 * DashboardPage subclass that adds nothing; split views such as SignaturePortalSplitViewPage
 * extend it.
 */
package welroren.secsignerext;

import java.sql.Connection;

/**
 * Base class for split views.
 */
public class SplitViewBase extends DashboardPage {
    public SplitViewBase(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
    }
}
