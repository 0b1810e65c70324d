package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

public class ColorsPreviewHandler extends ThemeConfigHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // get the colors of the organization, update them w/ the system-default values for colors that the org hasn't yet
        // configured and return the complete color set
        result.putAll (getColors (requestContext, con));
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        // save the posted colors of the organization
        saveColors (MapUtils.copyOf (getParameters()), requestContext, con);
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        // reset the colors of the organization
        resetColors (requestContext, con);
    }


    @Override
    public StringBuilder getEmptyHtml()
    {
        StringBuilder previewSource = getPattern ("pattern/pattern_custom_preview.html");
        StringBuilder colorsSourcePattern = getPattern ("pattern/pattern_custom_colors.html");
        previewSource.append (colorsSourcePattern);
        return previewSource;
    }
}
