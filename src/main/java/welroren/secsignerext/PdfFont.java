package welroren.secsignerext;

import java.awt.geom.Area;

/**
 * A font of a PDF document as the renderer uses it: glyph outlines, widths and the encoding of
 * text for content streams.
 */
public interface PdfFont {

    String getFontName();

    FontType getFontType();

    Area getGlyphOutline(int code);

    float getWidth(int code);

    boolean isCidFont();

    String encodeText(String text);
}
