package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks whether the app registration of an OIDC identity provider may read what the server reads
 * through the Graph API (users and groups): each test reads one entry with the app token and
 * records the HTTP status of the answer, 200 when the read is allowed.
 */
public class GraphApiTester extends GraphApiClient {

      private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";

      /** Test name and the Graph resource it reads. */
      private static final String[][] TESTS = {
                  { "users", GRAPH_URL + "/users?$top=1&$select=id" },
                  { "groups", GRAPH_URL + "/groups?$top=1&$select=id" },
                  { "groupMembers", GRAPH_URL + "/groups?$top=1&$select=id&$expand=members($select=id)" } };

      private final Map<String, Integer> results = new LinkedHashMap<>();

      public GraphApiTester(String tokenUrl, HttpClientConfig httpClientConfig, String clientId, String clientSecret,
                  boolean alwaysUseUrlConnection) {
            super(tokenUrl, httpClientConfig, clientId, clientSecret, graphDefaultScope, null, alwaysUseUrlConnection);
      }

      /**
       * The app token for the scope; a scope starting with "." (such as ".default") is taken as a
       * scope of the Graph API.
       */
      public String requestToken(String scope) throws ParseException, IOException {
            String graphScope = scope.startsWith(".") ? graphDefaultScope.substring(0, graphDefaultScope.lastIndexOf('/') + 1)
                        + scope : scope;
            return fetchClientCredentialsToken(graphScope);
      }

      /**
       * Runs every test with the token; the status of each answer is kept in getResults.
       */
      public void runTests(String accessToken) {
            for (String[] test : TESTS) {
                  Map<String, String> headers = new HashMap<>();
                  headers.put("Authorization", "Bearer " + accessToken);
                  headers.put("Accept", "application/json");
                  int status;
                  try {
                        HttpRequest.request(test[1], "GET", headers, null, null, false, useUrlConnection, httpConfig,
                                    connectTimeout, readTimeout, null, false);
                        status = 200;
                  } catch (ServiceException e) {
                        status = e.getStatusCode();
                        Logger.logWarning("Graph API test '" + test[0] + "' failed with status " + status + ": " + e.getMessage());
                  } catch (IOException e) {
                        status = 0;
                        Logger.logWarning("Graph API test '" + test[0] + "' could not reach the Graph API: " + e.getMessage());
                  }
                  results.put(test[0], Integer.valueOf(status));
            }
      }

      /** Test name to HTTP status, in the order the tests ran. */
      public Map<String, Integer> getResults() {
            return results;
      }
}
