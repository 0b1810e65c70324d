package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The admin dashboard of a logged in session: the dashboard frame with the admin metatags and footer,
 * the content of the request at %dashboard_template% and the data process rights of the session
 * applied to the page.
 */
public class DashboardPage extends LoginPage {

    /** Key of the session's permission decisions in the session cache of this class. */
    static final String PERMISSION_CACHE_KEY = "dataProcessRights-DeleteBracket-Set";

    /** A right marker names a data process, e.g. %right:welroren.secsignid.rest.v1.SecSignId.delete%. */
    private static final Pattern RIGHT_MARKER = Pattern.compile("%right:([A-Za-z0-9_.\\-]+)%");

    public DashboardPage(SecSignIdWebServerRequest request, Connection connection) {
        super(request, "secsignid-admin-dashboard.html", connection);
    }

    @Override
    protected StringBuilder loadTemplate() {
        // Metatags come from the login page; the external footer, which the dashboard error page
        // fills as well, and the content are added here.
        StringBuilder html = super.loadTemplate();
        if (html == null) {
            return null;
        }
        replacePlaceholder(loadPattern("template_footer_admin_external.html"), html, "%template_footer_admin_external%");
        StringBuilder content = getDashboardTemplate();
        replacePlaceholder(content != null ? content : "", html, "%dashboard_template%");
        return html;
    }

    /**
     * The content shown inside the dashboard frame: the html of a REST UI request, or the start
     * pattern of the dashboard for the plain index request.
     *
     * @return the content, null if the request has none
     */
    protected StringBuilder getDashboardTemplate() {
        if (isUiRequest()) {
            return getUiRequest().getEmptyHtml();
        }
        return loadPattern("pattern/pattern_dashboard.html");
    }

    /**
     * Fills the first %dashboard_menu% with the menu pattern; without a menu pattern the placeholder
     * is removed.
     */
    protected void insertDashboardMenu(StringBuilder html) {
        if (html == null || html.indexOf("%dashboard_menu%") < 0) {
            return;
        }
        StringBuilder menu = loadPattern("template_dashboard_menu.html");
        replacePlaceholder(menu != null ? menu : "", html, "%dashboard_menu%");
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        super.fillPlaceholders(html);
        if (html == null || user == null) {
            return;
        }
        PermissionPatterns permissions = CacheManager.getInstance()
                .getOrCreateSessionCacheFor(DashboardPage.class, user, String.class, PermissionPatterns.class)
                .getOrCompute(PERMISSION_CACHE_KEY, PermissionPatterns::new);
        permissions.decideMarkers(html);
        permissions.apply(html);
    }

    /**
     * The session's decisions on the right markers of its pages. In html a pair of markers brackets
     * a segment that is deleted when the right is missing; with the right only the markers go. A
     * single marker in a script becomes "true" or "false" ({@link #collectPermissions()}).
     */
    static class PermissionPatterns {
        private final Map<String, Boolean> granted = new ConcurrentHashMap<>();

        /**
         * Checks each right named by a marker of the html that this session has not decided yet.
         */
        void decideMarkers(StringBuilder html) {
            Set<String> names = new LinkedHashSet<>();
            Matcher m = RIGHT_MARKER.matcher(html);
            while (m.find()) {
                if (!granted.containsKey(m.group())) {
                    names.add(m.group(1));
                }
            }
            if (names.isEmpty()) {
                return;
            }
            DataPermissionChecker checker;
            try {
                checker = SecSignIdWebServerRequest.getBackendService();
            } catch (IllegalStateException e) {
                // Without a checker no right is granted, and nothing is remembered.
                Logger.logStackTraceWithMessage(e, "Cannot check the data process rights of the dashboard");
                for (String name : names) {
                    StringUtil.removeBracketedSegment(html, marker(name));
                }
                return;
            }
            for (String name : names) {
                granted.put(marker(name), checker.hasRight(name));
            }
        }

        /** Deletes the segments of missing rights and the markers of granted ones. */
        void apply(StringBuilder html) {
            Map<String, String> grantedMarkers = new HashMap<>();
            for (Map.Entry<String, Boolean> e : granted.entrySet()) {
                if (e.getValue()) {
                    grantedMarkers.put(e.getKey(), "");
                } else {
                    StringUtil.removeBracketedSegment(html, e.getKey());
                }
            }
            StringUtil.replacePatterns(html, grantedMarkers);
        }

        /**
         * @return each decided marker with "true" or "false"
         */
        Map<String, String> collectPermissions() {
            Map<String, String> values = new HashMap<>();
            granted.forEach((marker, allowed) -> values.put(marker, String.valueOf(allowed)));
            return values;
        }

        private static String marker(String rightName) {
            return "%right:" + rightName + "%";
        }

        @Override
        public String toString() {
            return "(rights: " + granted + ")";
        }
    }
}
