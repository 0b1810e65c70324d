/*
 * Dashboard page on the external admin dashboard template. Its loadTemplate builds the page by
 * inserting the joined admin metatags, the external footer and the inherited dashboard content at
 * their first placeholders, then fills %themelinks% with the text list as JSON.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

public class DashboardPage2 extends DashboardPage {
    public DashboardPage2(SecSignIdWebServerRequest request, Connection connection) {
        super(request, connection);
        // Replaces the name set during superclass construction, because loadTemplate reads
        // templateName; subclasses may set it again after this.
        this.setTemplateName("secsignid-admin-dashboard-external.html");
    }

    @Override
    protected StringBuilder loadTemplate() {
        StringBuilder html = loadPattern(templateName);
        // The token metatags template comes first, joined to the plain one with a newline.
        replacePlaceholder(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), html, "%template_metatags_admin%");
        replacePlaceholder(loadPattern("template_footer_admin_external.html"), html, "%template_footer_admin_external%");
        replacePlaceholder(getDashboardTemplate(), html, "%dashboard_template%");

        Map<String, String> splitViewReplaceMap = Collections.singletonMap("%themelinks%", JsonWriter.toJson(localizer.getTextList(getLanguage())));
        StringUtil.replacePatternsFlagged(html, splitViewReplaceMap, false);
        return html;
    }
}
