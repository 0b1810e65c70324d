/*
 * Loads an embedded TrueType or OpenType font program with FontBox and returns glyph outlines as
 * Areas. initFont must run before getGlyphOutline, since it sets the font, the optional CFF font
 * and the scale. For TRUETYPE and OPENTYPE font types a character code is first mapped to a glyph
 * id by toGlyphId, and the outline is then drawn from CFF charstrings or from the TrueType glyph
 * table.
 */
package welroren.secsignerext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.ParseException;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded TrueType or OpenType font program (FontFile2, or FontFile3 of subtype OpenType).
 * Outlines are scaled to glyph space of 1000 units per em. Simple fonts map character codes to
 * glyphs through the glyph name or the cmap; CID fonts pass glyph ids. The tables are read by
 * Apache FontBox.
 */
public class OpenTypeFont extends EmbeddedFont {

    /** The outlines are taken from the font program. */
    protected boolean outlineFont;

    private TrueTypeFont font;
    private CFFFont cff;
    private float scale = 1f;

    public OpenTypeFont(FontType fontType, String fileKey, byte[] fontData) {
        super(fontType, fileKey, fontData);
        this.outlineFont = true;
    }

    @Override
    protected void initFont(PdfFontImpl pdfFont) throws ParseException {
        try {
            // The 'OTTO' tag marks CFF-based OpenType data; anything else goes to TTFParser, and
            // the length check keeps indices 0 to 3 in range.
            boolean otto = fontData.length > 4 && fontData[0] == 'O' && fontData[1] == 'T' && fontData[2] == 'T'
                    && fontData[3] == 'O';
            if (otto) {
                org.apache.fontbox.ttf.OpenTypeFont otf = new OTFParser(true).parse(new RandomAccessReadBuffer(fontData));
                font = otf;
                if (otf.isPostScript()) {
                    // The CFF font is kept only for PostScript outlines; when it stays null,
                    // glyphs come from the TrueType glyph table.
                    cff = otf.getCFF().getFont();
                }
            } else {
                font = new TTFParser(true).parse(new RandomAccessReadBuffer(fontData));
            }
            // For example, 2048 units per em gives a scale of 0.48828125, so a 2048-unit extent
            // becomes 1000.
            scale = 1000f / font.getUnitsPerEm();
            embedded = true;
        } catch (IOException | RuntimeException e) {
            // Runtime failures are wrapped as well, so a bad font surfaces only as a
            // ParseException with offset 0.
            throw new ParseException("Cannot read the embedded TrueType font " + fontName + ": " + e.getMessage(), 0);
        }
    }

    @Override
    public Area getGlyphOutline(int glyphId, String unicode, String glyphName, boolean hasGlyphNames) {
        try {
            // Other font types pass glyphId through unchanged as the glyph id.
            int gid = fontType == FontType.TRUETYPE || fontType == FontType.OPENTYPE ? toGlyphId(glyphId, unicode, glyphName)
                    : glyphId;
            GeneralPath path;
            if (cff instanceof CFFCIDFont) {
                path = ((CFFCIDFont) cff).getType2CharString(gid).getPath();
            } else if (cff instanceof CFFType1Font) {
                path = ((CFFType1Font) cff).getType2CharString(gid).getPath();
            } else {
                GlyphData glyph = font.getGlyph().getGlyph(gid);
                // A missing glyph gives an empty Area, while a read failure below gives null, so
                // callers must handle both.
                if (glyph == null) {
                    return new Area();
                }
                path = glyph.getPath();
            }
            Area area = new Area(path);
            // Only TrueType-table outlines are scaled; CFF paths are returned untransformed.
            if (cff == null && scale != 1f) {
                area.transform(AffineTransform.getScaleInstance(scale, scale));
            }
            return area;
        } catch (IOException | RuntimeException e) {
            Logger.logWarning("No outline for glyph " + glyphId + " of " + fontName + ": " + e.getMessage());
            return null;
        }
    }

    /** The glyph of a character code of a simple font: by name, by the Unicode cmap, or by the symbol cmaps. */
    private int toGlyphId(int code, String unicode, String glyphName) throws IOException {
        if (glyphName != null) {
            int gid = font.nameToGID(glyphName);
            // Glyph 0 is .notdef, so a zero result falls through to the cmap lookups.
            if (gid > 0) {
                return gid;
            }
        }
        CmapTable cmapTable = font.getCmap();
        if (cmapTable == null) {
            // Without a cmap the code itself is used as the glyph id.
            return code;
        }
        if (unicode != null && !unicode.isEmpty()) {
            CmapSubtable unicodeCmap = cmapTable.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_UNICODE_BMP);
            if (unicodeCmap != null) {
                int gid = unicodeCmap.getGlyphId(unicode.codePointAt(0));
                if (gid > 0) {
                    return gid;
                }
            }
        }
        CmapSubtable symbol = cmapTable.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
        if (symbol != null) {
            // Symbol cmaps are tried at the code plus 0xF000 first, then at the bare code; for
            // example, code 0x41 looks up 0xF041 and then 0x41.
            int gid = symbol.getGlyphId(0xF000 + code);
            if (gid == 0) {
                gid = symbol.getGlyphId(code);
            }
            if (gid > 0) {
                return gid;
            }
        }
        CmapSubtable mac = cmapTable.getSubtable(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN);
        if (mac != null) {
            int gid = mac.getGlyphId(code);
            if (gid > 0) {
                return gid;
            }
        }
        // When no lookup finds a glyph, the code is returned as the glyph id.
        return code;
    }
}
