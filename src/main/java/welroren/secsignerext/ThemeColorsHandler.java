package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/*****************************************************************************
 A REST method handler implementation to manage the organization-related theme
 colors. This implementation provides the GET, PUT, POST and DELETE HTTP
 methods.

 The GET method gets the style configuration of the organization the current
 user belongs to.

 The PUT and POST methods are used to update the color configurations.

 The DELETE method resets the color configurations.
 *****************************************************************************/
@SuppressWarnings ("restriction")
public class ThemeColorsHandler extends ThemeConfigHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // get the style configuration of the organization
        result.putAll (getStyles (requestContext, con));
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        saveStyles (getParameters(), requestContext, con);
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        resetStyles (requestContext, con);
    }


    @Override
    public StringBuilder getEmptyHtml()
    {
        return getPattern ("pattern/pattern_custom_colors.html");
    }
}
