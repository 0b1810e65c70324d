/*
 * Keeps a run's raw text next to the TextCharacter glyphs found for it, whose string forms join
 * into the glyph text used for searching. glyphIndexAt maps a character offset in that glyph text
 * back to a glyph. addReplacement records the start and end glyphs of a match with its
 * replacement, and applyReplacements later splices the encoded replacements into the raw text at
 * offsets read from those glyphs. Glyphs must be added before searching or adding replacements.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class TextRun {
    private PdfFontImpl font;
    private String text;
    private List<TextCharacter> glyphs = new ArrayList<>(100);
    private List<FontFace<GlyphInfo, GlyphInfo, String, String>> replacements;

    private String cachedGlyphText;
    private String lowerCaseText;

    public void setText(String text) {
        this.text = text;
    }

    public TextRun(String text, PdfFontImpl font) {
        this.font = font;
        this.text = text;
    }

    public void addGlyph(TextCharacter glyph) {
        glyphs.add(glyph);
        // Drops the cache so the next getGlyphText includes the new glyph.
        cachedGlyphText = null;
    }

    public String getGlyphText() {
        if (cachedGlyphText == null) {
            // A glyph's string form may be longer than one character, which is why glyphIndexAt
            // sums lengths instead of using the offset directly.
            cachedGlyphText = glyphs.stream().map(String::valueOf).collect(Collectors.joining());
        }
        return cachedGlyphText;
    }

    public List<Integer> indexesOf(String args) {
        if (lowerCaseText == null) {
            lowerCaseText = getGlyphText().toLowerCase();
        }

        List<Integer> locations = new ArrayList<>();
        // Only the glyph text is lower-cased, so args must already be lower case to match
        // regardless of case.
        int           index     = getGlyphText().toLowerCase().indexOf(args);

        while (index != -1) {
            locations.add(index);
            // Restarting at index + 1 allows overlapping hits; "aaa" searched for "aa" gives [0,
            // 1].
            index = getGlyphText().toLowerCase().indexOf(args, index + 1);
        }

        return locations;
    }

    public int indexOfText(String str) {
        return getGlyphText().indexOf(str);
    }

    public void addReplacement(String value, String replacement) {
        // Only the first, case-sensitive occurrence is replaced.
        int start = indexOfText(value);

        if (start < 0) {
            return;
        }

        GlyphInfo startGlyph = glyphs.get(glyphIndexAt(start)).getGlyph();
        // The end glyph is the one holding the value's last character.
        GlyphInfo endGlyph  = glyphs.get(glyphIndexAt(start + value.length() - 1)).getGlyph();

        if (replacements == null) {
            replacements = new ArrayList<>();
        }

        replacements.add(FontFace.of(startGlyph, endGlyph, value, replacement));
    }

    public boolean hasReplacements() {
        return CollectionUtils.isNotEmpty(replacements);
    }

    private int glyphIndexAt(int textIndex) {
        int pos = 0;
        // Example: glyph strings "a", "bc", "d" and textIndex 2 give pos 1, then 3 > 2, so index
        // 1. A negative or past-the-end offset gives -1.
        for (int i = 0; i < glyphs.size() && textIndex >= 0; i++) {
            pos += String.valueOf(glyphs.get(i)).length();
            if (pos > textIndex) {
                return i;
            }
        }
        return -1;
    }

    public void removeDuplicates() {
        replacements = CollectionUtils.removeDuplicates(replacements);
    }

    public String applyReplacements() {
        if (CollectionUtils.isEmpty(replacements)) {
            return text;
        }

        // Sorting by the start glyph's advance lets the builder copy the text left to right.
        replacements.sort(Comparator.comparingInt(range -> range.getFirst().getAdvance()));
        var distinctStrings = replacements.stream().anyMatch(range -> range.getFirst().getSize() != range.getSecond().getSize());

        if (distinctStrings) {
        }

        var builder = new StringBuilder();
        int lastIndex  = 0;

        for (var replacement : replacements) {
            // Copies the untouched text between the previous replacement's end and this one's
            // start.
            builder.append(this.text, lastIndex, replacement.getFirst().getAdvance());
            // The start glyph's flag picks the encoding for the whole replacement. On a mismatch
            // only a warning is logged and the start glyph's flag wins.
            boolean isHex = replacement.getFirst().isBold();
            if (replacement.getFirst().isBold() != replacement.getSecond().isBold()) {
                Logger.logWarning("The first charactrer of pattern is encoded differently than the last character of the pattern.");
            }

            // The fourth value is the replacement; null inserts nothing.
            String last = StringUtil.nullToEmpty(replacement.getFourth());
            if (isHex) {
                builder.append(StringUtil.ensureWrapped(font.encodeText(last), '<', '>'));
            } else {
                builder.append(StringUtil.ensureWrapped(font.normalizeName(last), '(', ')'));
            }

            // Copying resumes at the end glyph's advance plus its origin Y.
            lastIndex = replacement.getSecond().getAdvance() + replacement.getSecond().getOriginY();
        }

        builder.append(this.text.substring(lastIndex));
        return builder.toString();
    }

    public String getText() {
        return text;
    }

    public List<TextCharacter> getGlyphs(int wordOffset, int length) {
        // subList's end is exclusive, hence the +1 after the last glyph's index.
        return glyphs.subList(glyphIndexAt(wordOffset), glyphIndexAt(wordOffset + length - 1) + 1);
    }

    @Override
    public String toString() {
        return getGlyphText();
    }

    public void reset() {
        // Clears the font, text and glyph cache after deduplicating replacements and glyphs, so
        // getText returns null afterwards.
        removeDuplicates();
        glyphs = CollectionUtils.removeDuplicates(glyphs);
        font = null;
        text = null;
        cachedGlyphText = null;
    }
}
