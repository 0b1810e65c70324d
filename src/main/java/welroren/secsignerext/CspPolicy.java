package welroren.secsignerext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the Content-Security-Policy header of a response. A directive added without sources
 * allows the page's own origin ('self'); further sources are added to it.
 */
public class CspPolicy {

    private final Map<String, Set<String>> directives = new LinkedHashMap<>();

    public CspPolicy add(String directive, String... sources) {
        Set<String> set = directives.computeIfAbsent(directive, d -> new LinkedHashSet<>());
        if (sources.length == 0) {
            set.add("'self'");
        }
        for (String source : sources) {
            set.add(source);
        }
        return this;
    }

    /** The header, e.g. "Content-Security-Policy: default-src 'none'; script-src 'self'". */
    public List<HttpHeader> build() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> e : directives.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey());
            for (String source : e.getValue()) {
                sb.append(' ').append(source);
            }
        }
        return Collections.singletonList(new HttpHeader("Content-Security-Policy", sb.toString()));
    }
}
