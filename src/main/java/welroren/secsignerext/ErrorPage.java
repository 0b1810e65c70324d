/*
 * Login-style error page whose placeholders describe a status code or a thrown error. Its
 * fillPlaceholders runs the static fillErrorPage first, so the error fields are replaced before
 * the generic pass of LoginPage and HtmlPage. ErrorPageBase reuses fillErrorPage for its dashboard
 * error pages.
 */
package welroren.secsignerext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ErrorPage extends LoginPage {
    private Throwable error;
    private int statusCode;

    public ErrorPage(SecSignIdWebServerRequest request, int statusCode, Throwable error, Connection c) {
        super(request, "login/ErrorPage.html", c);
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        // Error values must go in before the generic fill.
        fillErrorPage(html, request, localizer, getLanguage(), statusCode, error, false);
        super.fillPlaceholders(html);
    }

    public static void fillErrorPage(StringBuilder html, SecSignIdWebServerRequest request, OrgTheme localizer, String lang,
                                     int statusCode, Throwable error, boolean replaceAll) {
        StringBuilder errorMessage = new StringBuilder();
        // Appends every pending request message without a separator until hasMessages reports
        // none; the result fills %errormsg% unless an error below replaces it.
        while (request.hasMessages()) {
            errorMessage.append(request.pollMessage());
        }
        // The text key is the prefix 72000 followed by the status code, so status 404 gives key
        // 72000404, used for both code message and heading.
        String codeid = "72000" + statusCode;
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("%errormsg%", errorMessage.toString());
        replaceMap.put("%errorcodemsg%", localizer.translate(codeid, lang));
        replaceMap.put("%errorheading%", localizer.translate(codeid, lang));
        replaceMap.put("%errorentity%", "");
        replaceMap.put("%errorcode%", String.valueOf(statusCode));
        replaceMap.put("%statuscode%", "");
        replaceMap.put("%stacktrace%", "");

        if (error != null) {
            replaceMap.put("%errorheading%", null);
            // A RestException supplies its own code, localized message, entity and status code;
            // its code, not the passed status, builds the key, so code 15 gives 7200015.
            if (error instanceof RestException) {
                RestException re = (RestException) error;
                codeid = "72000" + re.getCode();
                replaceMap.put("%errormsg%", re.getMessage(true, lang));
                replaceMap.put("%errorcode%", String.valueOf(re.getCode()));
                replaceMap.put("%errorcodemsg%", localizer.translate(codeid, lang));
                replaceMap.put("%errorentity%", String.valueOf(re.getEntity()));
                replaceMap.put("%statuscode%", String.valueOf(re.getStatusCode()));
            } else if (error instanceof ClassNotFoundException) {
                statusCode = 404; // map to "Not Found"
                codeid = "72000" + statusCode;
                replaceMap.put("%errorcode%", String.valueOf(statusCode));
                replaceMap.put("%errorcodemsg%", localizer.translate(codeid, lang));
            } else {
                replaceMap.put("%errormsg%", error.getMessage());
            }
            // The stack trace is filled only when replaceAll is true; both callers shown pass
            // false, so %stacktrace% keeps its empty value.
            if (replaceAll) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                error.printStackTrace(pw);
                replaceMap.put("%stacktrace%", sw.toString());
            }
        }
        StringUtil.replacePatternsFlagged(html, replaceMap, true);
    }

}
