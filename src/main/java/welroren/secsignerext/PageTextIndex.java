/*
 * Collects what a renderer reports for one page and searches it for text. addTextRun opens a run
 * that later addGlyph calls fill, while every glyph and shape also goes into regions with
 * transformed bounds and a sequence number. getMatches lazily groups glyphs into lines and words
 * and caches them. search looks for a word or phrase first in the runs, falls back to the
 * assembled words, and may merge a phrase's word boxes on one line.
 */
package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Index of text and positions for given page.
 */
public class PageTextIndex {

    private final int          pageIndex;
    private final int          pageWidth;
    private final int          pageHeight;

    /**
     * Next sequence number for a glyph or region; each add call takes one and increments it.
     */
    private int     elementCount;
    private final List<TextRegion> regions = new ArrayList<TextRegion>(4096);
    /**
     * Words built by getMatches; an empty list means not built yet, so a page without words is
     * rebuilt on every call.
     */
    private final List<TextMatch>  matches = new ArrayList<TextMatch>(796);
    private final List<TextRun> textRuns = new ArrayList<>(512);

    /**
     * Creates new PageTextIndex.
     * @param pageIndex  index of page.
     * @param pageWidth  width of page (integer).
     * @param pageHeight height of page (integer).
     */
    public PageTextIndex(int pageIndex, int pageWidth, int pageHeight) {
        this.pageIndex  = pageIndex;
        this.pageWidth  = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * Adds a glyph position on the page (only from text).
     * @param gdx   graphics device, current when character was added.
     * @param glyph shape of glyph (character).
     * @param ch    character.
     */
    public void addGlyph(Graphics2D gdx, Shape glyph, GlyphInfo ch) {
        // The run count is stored on ch through setSize and read back to pick the newest run, so
        // addTextRun must come first; with no runs, get(-1) throws IndexOutOfBoundsException.
        TextCharacter dch = new TextCharacter(toRegionBounds(gdx, glyph), this.elementCount++, ch);
        this.regions.add(dch);
        ch.setSize(this.textRuns.size());
        this.textRuns.get(ch.getSize() - 1).addGlyph(dch);
    }

    /**
     * Adds an element on the page.
     * @param gdx  current graphics device.
     * @param elem element shape.
     */
    public void addRegion(Graphics2D gdx, Shape elem) {
        TextRegion element = new TextRegion(toRegionBounds(gdx, elem), this.elementCount++);
        this.regions.add(element);
    }

    /**
     * Gets the matches (lines of text, etc.).
     * @return matches.
     */
    public List<TextMatch> getMatches() {
        if (!this.matches.isEmpty()) {
            return this.matches;
        }

        Map<Integer, List<TextCharacter>> lines = new HashMap<>();
        var                          mgr   = new TextLineTracker();

        for (TextRegion el : this.regions) {
            // Only regions of kind 2 are grouped, and the cast below relies on them being
            // TextCharacter objects.
            if (el.kind != 2) {
                continue;
            }

            int line = mgr.assignLine(el.getBounds());
            if (line < 0) {
                continue;
            }

            lines.computeIfAbsent(line, k -> new ArrayList<>()).add((TextCharacter) el);
            el.setDepth(line);
        }

        // Lines are built in ascending line number, so matches come out line by line.
        lines.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> buildLines(entry.getKey(), entry.getValue()));

        // Runs only on the building call, since later calls return the cached list earlier.
        regions.addAll(matches);
        return this.matches;
    }

    private void buildLines(Integer line, List<TextCharacter> glyphs) {
        var placedCharacters = new LinkedList<TextCharacter>();
        int  lineId            = line;
        TextCharacter      ch;
        TextCharacter  overlap;
        // First pass gives each glyph an order: a non-space glyph overlapping a placed one goes
        // one above it, any other takes the last placed glyph's order, and the first keeps its
        // initial order.
        for (var it = glyphs.iterator(); it.hasNext(); placedCharacters.add(ch)) {
            ch = it.next();
            overlap = ch.findFirstOverlap(placedCharacters);
            if (!ch.isSpace() && overlap != null) {
                ch.setOrder(overlap.getOrder() + 1);
            } else if (!placedCharacters.isEmpty()) {
                ch.setOrder(placedCharacters.getLast().getOrder());
            }
        }

        // Sorting by order, then horizontal centre, lays overlapping sub-lines out one after
        // another, each left to right.
        glyphs.sort(Comparator.comparingInt(TextCharacter::getOrder).thenComparingDouble(TextCharacter::getCenterX));
        int lastIndex = 0;

        var              sb = new StringBuilder();
        TextCharacter nextCharacter = null;

        TextCharacter character;
        for (int i = 0, sz = glyphs.size(); i < sz; ++i) {
            character = glyphs.get(i);
            if (character.isSpace()) {
                lastIndex = this.flushText(sb, lineId, lastIndex, i, glyphs);
            } else {
                sb.append(character.getCharCode());
                nextCharacter = i != sz - 1 ? glyphs.get(i + 1) : null;
                // A word also ends at the last glyph, a change of order or a wide gap. Example: a,
                // b, space, c flush "ab" with glyphs 0..2 at the space and "c" with glyph 3.
                if (nextCharacter == null || isDifferentLine(character, nextCharacter) || isWordBreak(character, nextCharacter)) {
                    lastIndex = this.flushText(sb, lineId, lastIndex, i, glyphs);
                }
            }
        }

    }

    private boolean isWordBreak(TextCharacter character, TextCharacter nextCharacter) {
        if (character == null || nextCharacter == null) {
            return true;
        }

        // A following space is no break here, because the space flushes the word itself.
        if (nextCharacter.isSpace()) {
            return false;
        }

        // A gap wider than two glyph widths past this glyph's right edge breaks the word; with
        // minX 100 and width 5 the next glyph must start beyond 115.
        return (character.minX + 3 * character.width) < nextCharacter.minX;
    }

    private boolean isDifferentLine(TextCharacter currentCharacter, TextCharacter nextCharacter) {
        if (currentCharacter == null || nextCharacter == null) {
            // Missing glyphs count as the same line; the end of the list is handled by the null
            // check in buildLines.
            return false;
        }

        return currentCharacter.getOrder() != nextCharacter.getOrder();
    }

    private int flushText(StringBuilder sb, int line, int lastIndex, int currentIndex, List<TextCharacter> glyphs) {
        String  text  = sb.toString().trim();
        if (StringUtil.isNullOrEmpty(text)) {
            // Whitespace-only text makes no match, yet the start index still moves past
            // currentIndex.
            return currentIndex + 1;
        }
        // The glyphs run from lastIndex through currentIndex inclusive, as a subList view of the
        // sorted line list rather than a copy.
        TextMatch match = new TextMatch(text, line, glyphs.subList(lastIndex, currentIndex + 1));
        // guard the shared match list
        synchronized (this.matches) {
            this.matches.add(match);
        }
        sb.setLength(0);
        return currentIndex + 1;
    }

    /**
     * Searches for text on page, case-insensitive.
     * @param needle search string.
     * @return list of matches.
     */
    public List<TextGroup> search(String needle, boolean searchForChar) {
        if (StringUtil.isNullOrEmpty(needle)) {
            return Collections.emptyList();
        }

        String lower = needle.toLowerCase();
        // The needle is split on single spaces; these lowercase words are what every search path
        // matches against.
        String[] args  = StringUtil.toLowerCaseAll(lower.split(" "));

        if (args == null || args.length == 0) {
            return Collections.emptyList();
        }

        try {
            if (args.length == 1) {
                return findMatches(lower, args);
            }

            List<TextGroup> results = searchPhrase(lower, args);
            // With searchForChar the per-word groups are returned as they are; otherwise
            // mergeLines joins each phrase's words.
            if (searchForChar) {
                return results;
            }

            return mergeLines(results, args);
        } catch (RuntimeException e) {
            Logger.logStackTraceWithMessage(e, "[AUTO-SIG-POS] Error during search of phrase \""+lower+"\" on page "+(pageIndex+1));
            return Collections.emptyList();
        }
    }

    private List<TextGroup> mergeLines(List<TextGroup> results, String[] args) {
        List<TextGroup> newGroups = new ArrayList<>();

        // Results are read in blocks of args.length groups, one per phrase word, as both phrase
        // searches add them.
        for (int i = 0; i < results.size(); i += args.length) {
            double height    = 0d;
            double avgOriginY = 0d;
            double avgWidth  = 0d;

            for(int j=i; j < i + args.length && j < results.size(); j++) {
                Rectangle2D b = results.get(j).getBounds();
                height    += b.getHeight();
                avgOriginY += b.getY();
                // avgWidth holds the sum of the word widths, which becomes the merged box's width.
                avgWidth  += b.getWidth();
            }

            // The average word height serves as font size and the average top as the merged box's
            // y.
            double fontSize      = height / args.length;
            double averagedOriginY = avgOriginY / args.length;

            double originY          = results.get(i).getBounds().getY();
            boolean sameLine = true;
            // One line only if each word's top lies within one font size of the first's. Example:
            // heights 10 and 12 at y 100 and 104 give size 11, distance 4, merged y 102.
            for(int j=i; j < i + args.length && j < results.size(); j++) {
                Rectangle2D b = results.get(j).getBounds();
                var distance = Math.abs(b.getY() - originY);
                if (distance > fontSize) {
                    sameLine = false;
                    break;
                }
            }

            if (!sameLine) {
                // On separate lines only the first word's group is kept for this phrase.
                newGroups.add(results.get(i));
                continue;
            }

            TextGroup group = new TextGroup(results.get(i).getText());
            Rectangle2D bounds = results.get(i).getBounds();
            group.setBounds(new Rectangle2D.Double(bounds.getX(), averagedOriginY, avgWidth, fontSize));
            newGroups.add(group);
        }

        return newGroups;
    }

    @NotNull
    private List<TextGroup> findMatches(String query, String[] args) {
        List<TextGroup> runMatches = findRunMatches(query, args);
        // Runs are searched first; assembled words are the fallback when no run holds the word.
        return !CollectionUtils.isEmpty(runMatches) ? runMatches : findInMatches(query, args);
    }

    @NotNull
    private List<TextGroup> findRunMatches(String query, String[] args) {
        List<TextGroup> groups = new LinkedList<>();

        for (TextRun textRun : textRuns) {
            // Each occurrence in the run's text yields a group over that many glyphs, with 0 as
            // line.
            List<Integer> indexes = textRun.indexesOf(args[0]);
            if (indexes.isEmpty()) {
                continue;
            }

            for (int index : indexes) {
                List<TextCharacter> glyphs = textRun.getGlyphs(index, args[0].length());
                TextMatch word = new TextMatch(args[0], 0, glyphs);
                groups.add(new TextGroup(query, word));
            }
        }
        return groups;
    }

    @NotNull
    private List<TextGroup> findInMatches(String query, String[] args) {
        List<TextGroup> groups = new LinkedList<>();
        // getMatches builds the words if needed; a word matches when its lowercase text contains
        // the needle.
        for (TextMatch word : getMatches()) {
            if (word == null || word.getLowerText()==null) {
                continue;
            }
            if (word.getLowerText().contains(args[0])) {
                groups.add(new TextGroup(query, word));
            }
        }
        return groups;
    }

    @NotNull
    private List<TextGroup> searchPhrase(String query, String[] args) {
        List<TextGroup> runMatches = matchAcrossRuns(query, args);
        return !CollectionUtils.isEmpty(runMatches) ? runMatches : matchSequence(query, args);
    }

    private @NotNull List<TextGroup> matchAcrossRuns(String query, String[] args) {
        List<TextGroup> groups = new LinkedList<>();

        int run = 0;

        while (run < textRuns.size()) {
            TextRun currentRun = textRuns.get(run);
            List<Integer> indexes = currentRun.indexesOf(args[0]);

            if (indexes.isEmpty()) {
                run++;
                continue;
            }

            for (int index : indexes) {
                List<TextMatch> phraseMatches = new ArrayList<>();
                int currentRunIndex = run;
                int word            = 0;
                int currentIndex = index;
                int phraseIndex  = 0;
                // The words are rejoined with single spaces, and the walk compares this phrase
                // case-insensitively, character by character, against run text.
                String phrase      = String.join(" ", args);

                boolean matching   = true;
                while (matching) {
                    if (currentRunIndex >= textRuns.size()) {
                        break;
                    }
                    // At the end of a run the walk continues at the start of the next, so a phrase
                    // may span runs.
                    if (currentIndex >= textRuns.get(currentRunIndex).getGlyphText().length()) {
                        ++currentRunIndex;
                        currentIndex = 0;
                        continue;
                    }
                    if (
                        Character.toLowerCase(textRuns.get(currentRunIndex).getGlyphText().charAt(currentIndex)) ==
                        Character.toLowerCase(phrase.charAt(phraseIndex))
                    ) {

                        int    wordRun      = currentRunIndex;
                        int wordOffset = currentIndex - args[word].length();
                        // A word is recorded at the space after it or at the phrase's last
                        // character. Example: in run "sign here", "sign" gets offset 4 - 4 = 0 and
                        // "here" gets 8 - 3 = 5.
                        if (phrase.charAt(phraseIndex) == ' ' || phraseIndex == phrase.length() - 1) {
                            // When the space is a run of its own, the word is taken from the run
                            // before it, from offset 0.
                            if (" ".equals(textRuns.get(currentRunIndex).getGlyphText())) {
                                wordRun = currentRunIndex - 1;
                                wordOffset              = 0;
                            }

                            if (phraseIndex == phrase.length() - 1) {
                                wordOffset = currentIndex - (args[word].length() - 1);
                            }

                            List<TextCharacter> glyphs = textRuns.get(wordRun).getGlyphs(wordOffset, args[word].length());
                            TextMatch   wrd    = new TextMatch(args[word], wordOffset, glyphs);
                            phraseMatches.add(wrd);
                            ++word;
                        }

                        ++currentIndex;
                        ++phraseIndex;

                        if (currentIndex >= textRuns.get(currentRunIndex).getGlyphText().length()) {
                            ++currentRunIndex;
                            currentIndex = 0;
                        }

                        // The phrase's end stops the walk; a mismatch stops it too, and the
                        // candidate counts only if every word was recorded.
                        if (phraseIndex == phrase.length()) {
                            break;
                        }
                    } else {
                        matching = false;
                    }
                }

                if (phraseMatches.size() == args.length) {
                    for (TextMatch word2 : phraseMatches) {
                        groups.add(new TextGroup(query, word2));
                    }
                }
            }

            run++;
        }
        return groups;
    }

    @NotNull
    private List<TextGroup> matchSequence(String query, String[] args) {
        List<TextGroup> groups = new ArrayList<>();
        List<TextMatch>   matches     = getMatches();
        // Looks for args.length consecutive words where word j contains needle word j; after a hit
        // the scan resumes past it, so hits never overlap.
        for (int i = 0; i < matches.size(); ++i) {
            boolean matching = true;
            for (int j = 0; j < args.length; ++j) {
                if (i + j > matches.size() - 1) {
                    matching = false;
                    break;
                }
                TextMatch word = matches.get(i + j);
                if (word == null || !word.getLowerText().contains(args[j])) {
                    matching = false;
                    break;
                }
            }

            if (matching) {
                List<TextMatch> result = matches.subList(i, i + args.length);
                for (TextMatch w : result) {
                    groups.add(new TextGroup(query, w));
                }
                i = i + args.length - 1;
            }
        }
        return groups;
    }

    /**
     * Gets regions.
     * @return regions.
     */
    public List<TextRegion> getRegions() {
        return this.regions;
    }

    private static Rectangle2D toRegionBounds(Graphics2D gdx, Shape glyph) {
        // The glyph bounds are mapped through the transform current at this call and the upright
        // box of the result is kept, so a rotated glyph gets a larger box.
        Rectangle2D glyphBounds     = glyph.getBounds2D();
        AffineTransform currentTransform = gdx.getTransform();

        return currentTransform.createTransformedShape(glyphBounds).getBounds2D();
    }

    /**
     * Get index of page.
     * @return index of page.
     */
    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Get width of page.
     * @return width.
     */
    public int getPageWidth() {
        return this.pageWidth;
    }

    /**
     * Get height of page.
     * @return height.
     */
    public int getPageHeight() {
        return this.pageHeight;
    }

    public void clear() {
        // Only the elements of the three lists are processed; the lists themselves are not
        // emptied.
        CollectionUtils.forEach(regions, TextRegion::clearChildren);
        CollectionUtils.removeDuplicates(matches);
        CollectionUtils.forEach(textRuns, TextRun::reset);
    }

    public void addTextRun(@NotNull PdfFontImpl pdfOperand) {
        // A null font fails at once with a NullPointerException carrying this message.
        Objects.requireNonNull(pdfOperand, "Cannot add new rendered text. PDFFont is null.");
        textRuns.add(new TextRun("", pdfOperand));
    }

    public List<TextRun> getTextRuns() {
        return textRuns;
    }
}
