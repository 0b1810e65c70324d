/*
 * Groups text boxes into numbered lines by their vertical span, widening a line's stored range
 * when a new box mostly overlaps it. Keys are 1, 2, 3 and so on in creation order, and none is
 * ever removed.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class TextLineTracker {

    private Map<Integer, Range> spans = new HashMap<>();

    public int assignLine(Rectangle2D bounds) {
        double start = bounds.getY();
        double end = bounds.getHeight() + start;
        return findOrAddLine(start, end);
    }

    private final int findOrAddLine(double start, double end) {
        // The first matching entry in HashMap iteration order wins, and a match may widen that
        // entry's range.
        for(Map.Entry<Integer, Range> e : spans.entrySet()) {
            Range v = e.getValue();
            if (start >= v.start && end <= v.end) {
                return e.getKey();
            } else if (start < v.start && end > v.end) {
                v.start = start;
                v.end = end;
                return e.getKey();
            } else {
                // d is a third of the line height. For a line of 10..40 (d=10), a box of 5..35
                // moves the start to 5, and a box of 20..45 moves the end to 45.
                double d = (v.end - v.start) / 3;
                if ((start + d) > v.start && end <= v.end) {
                    v.start = start;
                    return e.getKey();
                } else if (start >= v.start && (end - d) < v.end) {
                    v.end = end;
                    return e.getKey();
                }
            }
        }
        int key = spans.size() + 1;
        spans.put(key, new Range(start, end));
        return key;
    }


    private class Range {
        private  double start;
        private  double end;

        private Range(double start, double end) {
            this.start = start;
            this.end = end;
        }
    }
}
