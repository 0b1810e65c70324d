/*
 * Base for login-style pages. loadTemplate loads the page template through HtmlPage, then inserts
 * the joined admin metatags templates and the admin footer at the first occurrence of each
 * placeholder. insertCountrySelects lets subclasses replace the country and phone country-code
 * placeholders with select patterns for the current language.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Page with the admin metatags and footer templates.
 */
public class LoginPage extends HtmlPage {
    public LoginPage(SecSignIdWebServerRequest request, String templateName, Connection c) {
        super(request, templateName, c);
    }

    @Override
    protected StringBuilder loadTemplate() {
        // The result must not be null, since replacePlaceholder calls indexOf on it.
        StringBuilder html = super.loadTemplate();
        // The token metatags template comes first, joined to the plain one with a newline.
        replacePlaceholder(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), html, "%template_metatags_admin%");
        replacePlaceholder(loadPattern("template_footer_admin.html"), html, "%template_footer_admin%");
        return html;
    }

    /**
     * Runs through the html text and replaces the country select placeholders with the
     * language specific country select patterns.
     *
     * @param htmlText the parsed html text-content
     * @return true if at least one country select placeholder was replaced in the text.
     */
    protected boolean insertCountrySelects(StringBuilder htmlText) {
        if (htmlText == null) {
            return false;
        }

        boolean foundCountrySelect = false;

        long start = System.currentTimeMillis();
        final String placeholder1 = "%country-select%";

        if (htmlText.indexOf(placeholder1) > -1) {
            // The pattern name depends on the language, so language de loads
            // pattern/pattern_country_select_de.html. A null load replaces the placeholder with
            // empty text.
            StringBuilder iso3166html = loadPattern("pattern/pattern_country_select_" + getLanguage() + ".html");
            Map<String, String> countrySelectReplaceMap = new HashMap<>();
            if (iso3166html == null) {
                countrySelectReplaceMap.put(placeholder1, "");
            } else {
                countrySelectReplaceMap.put(placeholder1, iso3166html.toString());
            }
            StringUtil.replacePatternsFlagged(htmlText, countrySelectReplaceMap, false);
            // Set as soon as the placeholder was present, whether or not a pattern loaded.
            foundCountrySelect = true;
        }

        final String placeholder2 = "%phone-countrycode-select%";
        // Same steps for the phone country-code select, so either placeholder alone makes the
        // method return true.
        if (htmlText.indexOf(placeholder2) > -1) {
            StringBuilder iso3166html = loadPattern("pattern/pattern_country_phone_select_" + getLanguage() + ".html");
            Map<String, String> countrySelectReplaceMap = new HashMap<>();
            if (iso3166html == null) {
                countrySelectReplaceMap.put(placeholder2, "");
            } else {
                countrySelectReplaceMap.put(placeholder2, iso3166html.toString());
            }
            StringUtil.replacePatternsFlagged(htmlText, countrySelectReplaceMap, false);
            foundCountrySelect = true;
        }

        Logger.logTrace("Insertion of country code selects took " + (System.currentTimeMillis() - start) + "ms.");
        return foundCountrySelect;
    }
}
