/*
 * Login page for the REST API swagger template. After the generic fill, it inserts the request's
 * result as JSON and the request's package path.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

public class SwaggerPage extends LoginPage {
    public SwaggerPage(SecSignIdWebServerRequest request) {
        super(request, "secsignid-admin-swagger-rest-api.html", null);
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        super.fillPlaceholders(html);
        // The request must be a RestRequest, or the cast in getUiRequest fails after the generic
        // fill has already run.
        RestRequest uiRequest = getUiRequest();

        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("%swagger-json%", JsonWriter.toJson(uiRequest.getResult()));
        replaceMap.put("%resturl%", uiRequest.getPackagePath());
        StringUtil.replacePatternsFlagged(html, replaceMap, false);
    }
}
