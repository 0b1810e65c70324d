package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a free-text search into terms: words separated by blanks, or phrases in double quotes.
 */
public final class QueryTermParser {

    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private QueryTermParser() {
    }

    /** The terms of the query, e.g. {@code a "b c"} gives {@code a} and {@code "b c"}. */
    public static List<String> parse(String query) {
        final List<String> terms = new ArrayList<>();
        final Matcher m = TERM.matcher(query == null ? "" : query);
        while (m.find()) {
            terms.add(m.group());
        }
        return terms;
    }

    /** The term without enclosing quotes and surrounding blanks, in lower case. */
    public static String normalize(String term) {
        String t = term.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t.toLowerCase(java.util.Locale.ROOT);
    }
}
