package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/*****************************************************************************
 A REST method handler implementation to manage the organization-related theme
 assets, images and fonts. This implementation provides the GET, PUT, POST and
 DELETE HTTP methods.

 The GET method gets the details of the images and fonts configured for the
 organization the current user is member of.

 The POST and PUT methods are used to upload a file as multi-part form value.
 The part is named "logo_file" to upload an image and "font_file" to upload a
 font. For fonts, the form field "fontValue" gives the font value. For images,
 the optional form field "type" requests a particular image type.

 The DELETE method either removes a logo or a font. It requires two URL
 parameters: the first is either "Logo" or "Font", the second is the ID of the
 image or font to delete.
 *****************************************************************************/
public class ThemeAssetsHandler extends ThemeConfigHandler
{
    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // get the logos and fonts of the organization
        result = buildThemeMap (requestContext, con);
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws ServiceException, SQLException, RestException
    {
        // the files are uploaded as multi-part form values
        IncomingHttpRequest req = getRequest();
        HttpContent logoFile = req.getFile ("logo_file");

        if (null != logoFile)
        {
            if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
            {
                throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme images configuration.",
                                         403);
            }

            // validate the uploaded image file
            LogoValidator.validateLogo (logoFile);
            Long logoId = getThemeStore().createThemeImage (logoFile.getFileName(), null, logoFile.getBytes(), getOrgId());

            result.put ("orgthemeimageid", logoId);

            String type = getStringFirst ("type");

            if (OrgThemeImageService.isValidImageType (type))
            {
                getThemeStore().updateOrgConfigImage (logoId, type, getOrgId());
            }
        }

        HttpContent fontFile = req.getFile ("font_file");

        if (null != fontFile)
        {
            if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
            {
                throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme fonts configuration.",
                                         403);
            }

            String fontWeight = getStringFirst ("fontValue");
            Long fontId = getThemeStore().createThemeFont (fontFile.getFileName(), null, fontFile.getBytes(), fontWeight, getOrgId());

            result.put ("orgthemefontid", fontId);
        }
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException, ServiceException, SQLException
    {
        if (getParamCount() == 2)
        {
            String assetType = getParamAt (0);
            Long assetId = getLongParam (1);

            if ("Font".equals (assetType))
            {
                if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts") )
                {
                    throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme fonts configuration.",
                                             403);
                }

                getThemeStore().deleteThemeFont (assetId, getOrgId());
            }
            else if ("Logo".equals (assetType))
            {
                if ( !hasDataRight ("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos") )
                {
                    throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to update the theme images configuration.",
                                             403);
                }

                getThemeStore().deleteThemeImage (assetId, getOrgId());
            }
            else
            {
                throw unknownPostedValue ("type");
            }
        }
        else
        {
            throw wrongParameterCount();
        }
    }


    private final Map<String, Object> buildThemeMap (RequestContext requestContext, Connection con)
        throws RestException
    {
        Map<String, Object> theme = new HashMap<> ();

        theme.put ("logos", getLogos (requestContext, con));
        theme.put ("fonts", getFonts (requestContext, con));

        return theme;
    }
}
