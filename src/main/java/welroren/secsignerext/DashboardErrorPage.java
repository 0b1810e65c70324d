/*
 * Error page that renders into the external admin dashboard template. It loads the page template,
 * then inserts the admin metatags, the external footer and the dashboard content taken from
 * ErrorPageBase, which is the error pattern. Last, it fills the theme text list; the error values
 * themselves are filled later by ErrorPageBase.fillPlaceholders.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

/**
 * Error page rendered into the external dashboard template.
 */
public class DashboardErrorPage extends ErrorPageBase {

    public DashboardErrorPage(SecSignIdWebServerRequest request, Throwable error, Connection connection) {
        super(request, error, connection);
    }

    @Override
    protected StringBuilder loadTemplate() {
        // Each replacePlaceholder below replaces only the first occurrence of its placeholder, and
        // if the template lacks the placeholder, that part is left out.
        StringBuilder html = loadPattern(templateName);
        replacePlaceholder(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), html, "%template_metatags_admin%");
        replacePlaceholder(loadPattern("template_footer_admin_external.html"), html, "%template_footer_admin_external%");

        replacePlaceholder(getDashboardTemplate(), html, "%dashboard_template%");

        // %themelinks% gets the localizer's text list for the current language, serialized as
        // JSON.
        Map<String, String> splitViewReplaceMap = Collections.singletonMap("%themelinks%", JsonWriter.toJson(localizer.getTextList(getLanguage())));
        StringUtil.replacePatternsFlagged(html, splitViewReplaceMap, false);

        return html;
    }
}
