/*
 * Serves the dashboard theme settings: GET is allowed only with the dashboard-settings data right
 * and then runs the inherited theme-config read, and the empty HTML is the dashboard settings
 * pattern alone.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class DashboardSettingsHandler extends ThemeConfigHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // The right is checked before delegating, so a user without it gets 403 and nothing is
        // read.
        if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to get details of the dashboard theme configuration.",
                                     403);
        }

        super.handleRequest (requestContext, con);
    }


    @Override
    public StringBuilder getEmptyHtml()
    {
        return getPattern ("pattern/pattern_custom_dashboard_settings.html");
    }
}
