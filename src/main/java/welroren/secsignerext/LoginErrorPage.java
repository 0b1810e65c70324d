/*
 * Login page that switches to the login error template when the request context reports the
 * database down or no connection. In that case it fills the error texts and an automatic-reload
 * flag before the generic placeholders.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class LoginErrorPage extends LoginPage {

    public LoginErrorPage(SecSignIdWebServerRequest request, Connection c) {
        super(request, "login.html", c);
        // The context is checked here and again in fillPlaceholders, each time with its state at
        // that call.
        if (!config.isDatabaseUp() || !config.hasConnection()) {
            setTemplateName("login/ErrorPage.html");
        }
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        // set error texts if the server is not ready or not configured
        if (!config.isDatabaseUp() || !config.hasConnection()) {
            String lang = getLanguage();
            Map<String, String> replaceMap = new HashMap<>();
            replaceMap.put("%errormsg%", localizer.translate("50012217", lang));
            replaceMap.put("%errorcodemsg%", localizer.translate("50012218", lang));
            // %automaticreload% is set to true only in the failure case.
            replaceMap.put("%automaticreload%", "true");
            StringUtil.replacePatternsFlagged(html, replaceMap, true);
        }
        super.fillPlaceholders(html);
    }
}
