/*
 * Login page on the eid template that also inserts the UI request's empty HTML as dashboard
 * content, a header pattern given by the caller, admin metatags, the external footer and the JSON
 * text list. The time spent loading is logged.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

public class HeaderDashboardPage extends LoginPage {
    /**
     * Inserted at %headerpattern%; null is inserted as empty text.
     */
    public String headerPattern;

    public HeaderDashboardPage(SecSignIdWebServerRequest request, String headerPattern, Connection connection) {
        super(request, "secsignid-eid.html", connection);
        this.headerPattern = headerPattern;
    }

    @Override
    protected StringBuilder loadTemplate() {
        long m = System.currentTimeMillis();
        // LoginPage has already filled the first %template_metatags_admin%, so the metatags insert
        // below only hits a second occurrence. The request must be a RestRequest for the
        // getUiRequest cast.
        StringBuilder html = super.loadTemplate();

        // provide the right template to get loaded
        replacePlaceholder(getUiRequest().getEmptyHtml(), html, "%dashboard_template%");
        replacePlaceholder(StringUtil.nullToEmpty(headerPattern), html, "%headerpattern%");
        replacePlaceholder(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), html, "%template_metatags_admin%");
        replacePlaceholder(loadPattern("template_footer_admin_external.html"), html, "%template_footer_admin_external%");

        Map<String, String> splitViewReplaceMap = Collections.singletonMap("%themelinks%", JsonWriter.toJson(localizer.getTextList(getLanguage())));
        StringUtil.replacePatternsFlagged(html, splitViewReplaceMap, false);

        long n = System.currentTimeMillis();
        Logger.logSevere("Rendering html page took " + (n - m) + "ms.");
        return html;
    }
}
