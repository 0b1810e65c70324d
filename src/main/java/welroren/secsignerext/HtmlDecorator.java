/*
 * Finds regex matches in the text inside span, div and p elements of an HTML string, and replaces
 * each matched source slice with a Decorator's output. Markup is left untouched. Each decorate
 * call parses the HTML with Swing's parser, and a MatchCollector records source ranges together
 * with their replacements. Ranges accumulate across calls, so several patterns can be applied.
 * render then sorts the ranges, drops overlapping ones and splices them into the unchanged source,
 * so it can be called repeatedly.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.jetbrains.annotations.NotNull;

public final class HtmlDecorator {

    @FunctionalInterface
    public interface Decorator {

        public String decorate(String fragment);

    }

    @NotNull
    private String html;

    /**
     * Accumulates across decorate calls and is never cleared.
     */
    final List<Range> ranges = new ArrayList<Range>();

    public HtmlDecorator(@NotNull String html) {
        this.html = Objects.requireNonNull(html, " Cannot create html decorator. HTML data is null.");
    }

    public void decorate(
            @NotNull Pattern pattern,
            boolean exactMatch,
            @NotNull Decorator decorator) throws IOException {
        Objects.requireNonNull(pattern, "Cannot decorate text. Pattern is null.");
        Objects.requireNonNull(decorator, "Cannot decorate text. Decorator function is null.");
        MatchCollector mc = new MatchCollector(html, new PatternMatcher(pattern, exactMatch), decorator);
        mc.scan();
        this.ranges.addAll(mc.found);
    }

    public String render() {
        return applyRanges(ranges, html);
    }

    /**
     * With html "ab cd ef" and ranges (3,5,"X"), (4,8,"Y") and (0,2,"Z"), sorting gives Z, X, Y. Y
     * is dropped because 4 is less than 5, and the result is "Z X ef".
     */
    static String applyRanges(List<Range> ranges, String html) {

        if (ranges.isEmpty()) {
            return html;
        }

        List<Range> sortedRanges = ranges
            .stream()
            .sorted((r1, r2) -> r1.start().compareTo(r2.start()))
            .collect(Collectors.toList());

        // drop ranges that overlap a preceding range
        int endLast = 0;
        Iterator<Range> ranger = sortedRanges.iterator();
        while (ranger.hasNext()) {
            Range range = ranger.next();
            // A range starting exactly where the previous one ended is kept, because end offsets
            // are exclusive.
            if (endLast <= range.start()) {
                endLast = range.end();
            } else {
                ranger.remove();
            }
        }

        StringBuilder buffer = new StringBuilder();
        int current = 0;
        for (Range range : sortedRanges) {
            int start = range.start();
            int end = range.end();
            // Copies the unchanged source between the previous range's end and this range's start,
            // then the replacement text.
            buffer.append(html.subSequence(current, start));
            buffer.append(range.value());
            current = end;
        }

        if (current < html.length()) {
            buffer.append(html.subSequence(current, html.length()));
        }

        return buffer.toString();
    }

    /**
     * Start and end are half-open offsets into the source HTML; value is the text that replaces
     * that slice.
     */
    private static class Range extends Triple<Integer, Integer, String> {

        public Range(Integer start, Integer end, String value) {
            super(start, end, value);
        }

        final Integer start() {
            return getFirst();
        }

        final Integer end() {
            return getSecond();
        }

        final String value() {
            return getThird();
        }

    }


    private static class MatchCollector extends HTMLEditorKit.ParserCallback {

        @NotNull
        final String text;

        @NotNull
        final PatternMatcher matcher;

        @NotNull
        final Decorator decorator;

        @NotNull
        final List<Range> found = new ArrayList<Range>();

        private boolean inTextBlock = false;

        /**
         * Counts open span, div and p elements; other tags nested inside them, such as b, leave
         * the depth alone, so their text is still scanned.
         */
        private int blockDepth = 0;

        protected MatchCollector(
                @NotNull String text,
                @NotNull PatternMatcher matcher,
                @NotNull Decorator decorator) {
            this.text = Objects.requireNonNull(text, "Cannot create decorator parser callback. Text is null.");
            this.matcher = Objects.requireNonNull(matcher, "Cannot create decorator parser callback. Decorator matcher with pattern is null.");
            this.decorator = Objects.requireNonNull(decorator, "Cannot create decorator parser callback. Decorator function is null.");
        }

        final boolean isSpanOrBlock(HTML.Tag tag) {
            return tag == HTML.Tag.SPAN || tag == HTML.Tag.DIV || tag == HTML.Tag.P;
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
            if (isSpanOrBlock(tag)) {
                blockDepth += 1;
                inTextBlock = true;
            }
        }

        @Override
        public void handleText(char[] data, int pos) {
            if (inTextBlock) {
                collectMatches(data, pos);
            }
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            if (isSpanOrBlock(tag)) {
                // Clamped at zero, so stray end tags cannot make the depth negative and block
                // later scanning.
                blockDepth = Math.max(0, blockDepth - 1);
                inTextBlock = blockDepth > 0;
            }
        }

        private final void collectMatches(char[] data, int pos) {
            // Matching runs per text chunk on its source up to the next tag, as data holds the text
            // with entities decoded and whitespace collapsed, so a match never spans a tag. Offsets
            // are relative to the chunk, and adding pos maps them to the source.
            int chunkEnd = text.indexOf('<', pos);
            String chunk = text.substring(pos, chunkEnd < 0 ? text.length() : chunkEnd);
            Matcher m = matcher.pattern.matcher(chunk);
            int start, end;
            while (m.find()) {
                start = m.start();
                if (this.matcher.exactMatch) {
                    end = m.end();
                } else {
                    // extend the match up to the next whitespace
                    end = start;
                    // In non-exact mode, the next find resumes after the original match end, so it
                    // can start inside this extended range. For pattern "\\d" on "id 42ab", ranges
                    // 3..7 and 4..7 are both recorded, and applyRanges keeps only the first.
                    while (end < chunk.length() && !Character.isWhitespace(chunk.charAt(end))) {
                        end += 1;
                    }
                }
                String fragment = chunk.substring(start, end);
                // Adding pos turns chunk offsets into source offsets; for a chunk at pos 3, a
                // match at 5..8 becomes 8..11.
                found.add(new Range(start + pos, end + pos, this.decorator.decorate(fragment)));
            }
        }

        final void scan() throws IOException {
            // Clearing allows scan to be repeated without duplicating ranges. The last parse
            // argument tells the parser to ignore charset declarations.
            found.clear();
            StringReader reader = new StringReader(text);
            ParserDelegator delegator = new ParserDelegator();
            delegator.parse(reader, this, true);
        }
    }


    private static class PatternMatcher {

        @NotNull
        final Pattern pattern;

        final boolean exactMatch;

        protected PatternMatcher(
                @NotNull Pattern pattern,
                boolean exactMatch) {
            this.pattern = Objects.requireNonNull(pattern, "Cannot create decorator matcher. Pattern is null.");
            this.exactMatch = exactMatch;
        }

    }
}
