package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgThemeImage;

/*****************************************************************************
 A REST method handler implementation to manage the organization-related theme
 images. This implementation provides the GET, POST, PUT and DELETE HTTP
 methods.

 The GET gets the configured image configurations for the organization the
 current user belongs to. The POST and PUT methods update the name,
 description and types of the image specified through its ID in the first URL
 parameter. Without URL parameter, the request is handled by
 ThemeAssetsHandler.handleUpdate.

 The DELETE method removes the image configuration specified through its ID in
 the first URL parameter.
 *****************************************************************************/
public class ThemeImagesHandler extends ThemeAssetsHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        result = getLogos (requestContext, con);
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        if (hasUrlParams())
        {
            updateThemeImage (getLongParam (0), requestContext, con);
        }
        // this method is for a form-based HTTP POST request (the file upload can only get encoded as form field value)
        else
        {
            super.handleUpdate (requestContext, con);
        }
    }


    private final void updateThemeImage (Long imageId, RequestContext requestContext, Connection con)
        throws RestException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme images configuration.",
                                     403);
        }

        Long orgId = getOrgId ();
        String imageName = getStringFirst ("name");
        String imageUsage = getStringFirst ("description");
        OrgThemeImage image = new OrgThemeImage();

        image.setName (imageName);

        if (null == imageUsage)
        {
            image.setNullAttributes ("description");
        }
        else
        {
            image.setDescription (imageUsage);
        }

        getThemeStore().updateThemeImage (imageId, image, orgId);

        if (hasRequestParam ("types"))
        {
            List<String> types = MapUtils.getListValues (getParameters(), "types");

            for (String t : types)
            {
                try
                {
                    getThemeStore().updateOrgConfigImage (imageId, t, orgId);
                }
                catch (Exception e)
                {
                    throw serverErrorWithCause ("Cannot update type of org theme image", e);
                }
            }
        }
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException, ServiceException, SQLException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme images configuration.",
                                     403);
        }

        if (getParamCount() == 1)
        {
            Long imageId = getLongParam (0);

            getThemeStore().deleteThemeImage (imageId, getOrgId());
        }
        else
        {
            throw wrongParameterCount();
        }
    }
}
