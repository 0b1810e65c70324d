/*
 * Split view whose dashboard content is the signature portal splitview pattern, rendered by the
 * request. The request's javascript, left and right templates are inserted at their placeholders.
 */
package welroren.secsignerext;

import java.sql.Connection;

/**
 * Split view with a javascript, a left and a right template.
 */
public class SignaturePortalSplitViewPage extends SplitViewBase {

    public SignaturePortalSplitViewPage(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
    }

    @Override
    protected StringBuilder getDashboardTemplate() {
        // A request that is not a SignaturePortalPage logs a ServiceException stack trace and
        // yields null dashboard content.
        if (!(request instanceof SignaturePortalPage)) {
            Logger.logStackTrace(new ServiceException("Error while rendering signature portal split view, rest request was not a subclass of UIRequest!"));
            return null;
        }
        RestRequest uiWebServerRequest = getUiRequest();

        StringBuilder html = ((SignaturePortalPage) uiWebServerRequest).renderPage("signatureportal/signatureportal_splitview.html");

        StringBuilder javascriptTemplate = uiWebServerRequest.getTemplate("javascript");
        StringBuilder leftTemplate = uiWebServerRequest.getTemplate("left");
        StringBuilder rightTemplate = uiWebServerRequest.getTemplate("right");

        // Each template goes into the first occurrence of its placeholder; a missing placeholder
        // leaves that template unused.
        replacePlaceholder(javascriptTemplate, html, "%splitview_javascript_template%");
        replacePlaceholder(leftTemplate, html, "%splitview_left_template%");
        replacePlaceholder(rightTemplate, html, "%splitview_right_template%");
        return html;
    }
}
