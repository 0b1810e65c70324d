package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * Renders REST results as HTML from the request's patterns: a list as one
 * "pattern/pattern_&lt;title&gt;_listitem.html" per row, or "pattern/pattern_listview_empty.html"
 * when there is none, and a single item as "pattern/pattern_&lt;title&gt;_details.html". The
 * placeholders (%key%) are replaced with the values of the row or item. Rows of a clickable view
 * link to their details (%details_url%); otherwise that placeholder is emptied.
 */
public final class ViewRenderer {

    private ViewRenderer() {
    }

    public static StringBuilder renderList(RestRequest request, List<Map<String, Object>> rows, String title, boolean clickable) {
        if (rows == null || rows.isEmpty()) {
            return request.getPattern("pattern/pattern_listview_empty.html");
        }
        final StringBuilder html = new StringBuilder();
        for (final Map<String, Object> row : rows) {
            final StringBuilder item = request.getPattern("pattern/pattern_" + title + "_listitem.html");
            StringUtil.replacePatterns(item, placeholders(request, row, clickable));
            html.append(item);
        }
        return html;
    }

    public static StringBuilder renderMap(RestRequest request, Map<String, Object> item, String title, boolean clickable) {
        final StringBuilder html = request.getPattern("pattern/pattern_" + title + "_details.html");
        StringUtil.replacePatterns(html, placeholders(request, item, clickable));
        return html;
    }

    private static Map<String, String> placeholders(RestRequest request, Map<String, Object> values, boolean clickable) {
        final Map<String, String> map = request.toStringMap(values);
        if (!clickable) {
            map.put("%details_url%", "");
            map.put("%itemresturl%", "");
        }
        return map;
    }
}
