/*
 * Serves the email group settings of the current organization over REST with GET and PUT only. GET
 * checks the read right and turns each email group into a map through the email group service, in
 * the request language and in the order the service returns them. PUT checks the update right,
 * validates every posted value, screens the support and download fields for script content, then
 * hands the whole parameter map to the service for the group named by "emailgroupid". Both reject
 * URL path parameters. The empty HTML is the settings pattern followed by the organization's
 * font-face CSS.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*****************************************************************************
 A REST method handler implementation to manage the email settings.
 This implementation provides the GET and PUT HTTP methods.

 The GET method gets the configured email groups of the organization.

 The PUT method updates the email settings of an email group.
 *****************************************************************************/
@SuppressWarnings ("restriction")
public class EmailSettingsHandler extends RestRequest
{
    // Looks the service up through the service locator on every call; no instance is kept in the
    // handler.
    private final EMailGroupService getThemeService()
        throws RestException
    {
        return ServiceLocator.getInstance().getService(EMailGroupService.class);
    }


    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException, SQLException, ServiceException
    {
        // The resource takes no URL path parameters, so any present gives the
        // wrong-parameter-count error before any rights check.
        if (hasUrlParams())
        {
            throw wrongParameterCount();
        }

        // get the email settings of the organization
        result = getEmailSettings();
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws RestException, ServiceException, SQLException
    {
        if (hasUrlParams())
        {
            throw wrongParameterCount();
        }

        updateEmailSettings();
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }


    private final Map<String, Object> getEmailSettings()
        throws SQLException, ServiceException, RestException
    {
        assertDataRight ("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings");

        EMailGroupService svc = getThemeService();
        // The language is read once into a final local so the lambda uses the same code for every
        // group; the LinkedHashMap supplier keeps the service's group order in the response.
        final String language = getLanguageCode();

        return toMap (svc.getEMailGroups (getOrgId(), null), p -> svc.toThemeMap (p, language), () -> new LinkedHashMap<> ());
    }


    private final void updateEmailSettings()
        throws RestException, ServiceException, SQLException
    {
        assertDataRight ("welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings");

        try
        {
            // A ValidationException from any of these checks becomes a 400 carrying the validator
            // message, and no update is attempted.
            InputValidator.validateAllValues (getParameters());
            // check the support and download values for script payload
            InputValidator.validateNoJavascript (getStringFirst ("supportemail"));
            InputValidator.validateNoJavascript (getStringFirst ("supportlink"));
            InputValidator.validateNoJavascript (getStringFirst ("emaildownloadlink"));
        }
        catch (ValidationException e)
        {
            throw new RestException (e.getMessage(), 400, e);
        }

        // now update the settings
        Long emailGroupId = getLongFirst ("emailgroupid");

        // The group ID is mandatory; without it the request fails with 400 before the service is
        // called.
        if (null == emailGroupId)
        {
            throw new RestException ("Cannot update email settings. The email group id is missing.",
                                     400);
        }

        String emailLanguage = getStringFirst ("emaillanguage");

        // The language may be null when "emaillanguage" is not posted; it is passed on unchanged
        // together with the full parameter map and the organization ID.
        ServiceLocator.getInstance().getService(EMailGroupService.class).updateEMailGroupAndTextModules (emailGroupId, emailLanguage, getParameters(), getOrgId());
    }


    private static final Set<Integer> ALLOWED_METHODS = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return ALLOWED_METHODS;
    }


    @Override
    public StringBuilder getEmptyHtml()
    {
        try
        {
            StringBuilder previewSource = getPattern ("pattern/pattern_custom_email_settings.html");
            previewSource.append (ServiceLocator.getInstance().getService (EMailThemeCss.class).getFontFaceCss (getOrgId(), true));
            return previewSource;
        }
        catch (RestException e)
        {
            Logger.logStackTraceWithMessage (e, "Cannot create org theme font font faces CSS code");
            // If building the font CSS fails, the error is logged and null is returned instead of
            // HTML.
            return null;
        }
    }
}
