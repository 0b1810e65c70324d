package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

/*****************************************************************************
 A REST method handler implementation to manage the organization-related theme
 fonts. This implementation provides the GET, POST, PUT and DELETE HTTP
 methods.

 The GET gets the configured font configurations for the organization the
 current user belongs to. The POST and PUT methods update the name and
 description of the font specified through its ID in the first URL parameter.
 Without URL parameter, the request is handled by
 ThemeConfigHandler.handleUpdate.

 The DELETE method removes the font configuration specified through its ID in
 the first URL parameter.
 *****************************************************************************/
public class ThemeFontsHandler extends ThemeConfigHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // get the fonts of the organization
        result = getFonts (requestContext, con);
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        if (hasUrlParams())
        {
            updateThemeFont (getLongParam (0), requestContext, con);
        }
        else
        {
            super.handleUpdate (requestContext, con);
        }
    }


    private final void updateThemeFont (Long fontId, RequestContext requestContext, Connection con)
        throws RestException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme fonts configuration.",
                                     403);
        }

        Long orgId = getOrgId ();
        String fontName = getStringFirst ("name");
        String fontUsage = getStringFirst ("description");
        OrgThemeFont font = new OrgThemeFont();

        font.setName (fontName);

        if (null == fontUsage)
        {
            font.setNullAttributes ("description");
        }
        else
        {
            font.setDescription (fontUsage);
        }

        getThemeStore().updateThemeFont (fontId, font, orgId);
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException, ServiceException, SQLException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme fonts configuration.",
                                     403);
        }

        if (getParamCount() == 1)
        {
            Long fontId = getLongParam (0);

            getThemeStore().deleteThemeFont (fontId, getOrgId());
        }
        else
        {
            throw wrongParameterCount();
        }
    }
}
