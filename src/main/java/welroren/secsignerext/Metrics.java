/*
 * Keeps a request count and a millisecond sum for each path-and-method label, plus a connection
 * count, in atomics so that request threads can record while the endpoint renders.
 * toOpenMetricsText writes each label's count and sum under one summary family, then the
 * connection counter, then the closing EOF line.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request counts and processing times per path and HTTP method, written as OpenMetrics text for
 * the /metrics endpoint.
 */
public class Metrics {

    private static final String NAME = "http_request_duration_milliseconds";

    /**
     * Keyed by the rendered label text; index 0 holds the request count and index 1 the summed
     * milliseconds.
     */
    private final Map<String, AtomicLong[]> requests = new ConcurrentHashMap<>();

    private final AtomicLong connections = new AtomicLong();

    /**
     * Adds one accepted client connection.
     */
    public void countConnection() {
        connections.incrementAndGet();
    }

    /**
     * Adds one request of the given path and method that took ms milliseconds.
     */
    public void record(String path, String method, long ms) {
        String labels = "path=\"" + escape(path) + "\",method=\"" + escape(method) + "\"";
        // The pair is created once per label, even when several first calls race; the two adds
        // below are separate, so a reader may see a count before its sum.
        AtomicLong[] values = requests.computeIfAbsent(labels, k -> new AtomicLong[] { new AtomicLong(), new AtomicLong() });
        values[0].incrementAndGet();
        values[1].addAndGet(ms);
    }

    public String toOpenMetricsText() {
        StringBuilder text = new StringBuilder();
        text.append("# TYPE ").append(NAME).append(" summary\n");
        text.append("# UNIT ").append(NAME).append(" milliseconds\n");
        text.append("# HELP ").append(NAME).append(" Processing time of HTTP requests.\n");
        // The TreeMap copy orders the series by label text, so every scrape lists them in the same
        // order.
        for (Map.Entry<String, AtomicLong[]> entry : new TreeMap<>(requests).entrySet()) {
            text.append(NAME).append("_count{").append(entry.getKey()).append("} ").append(entry.getValue()[0].get()).append('\n');
            text.append(NAME).append("_sum{").append(entry.getKey()).append("} ").append(entry.getValue()[1].get()).append('\n');
        }
        text.append("# TYPE connections counter\n");
        text.append("# HELP connections Client connections accepted.\n");
        text.append("connections_total ").append(connections.get()).append('\n');
        return text.append("# EOF\n").toString();
    }

    private static String escape(String value) {
        // Backslashes are escaped first so the ones added for quotes and newlines are not doubled
        // again; a"b becomes a\"b, and null becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
