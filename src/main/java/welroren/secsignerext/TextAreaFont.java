/*
 * Embedded font variant whose glyph outline lookup always yields null; construction passes all
 * arguments unchanged to the parent.
 */
package welroren.secsignerext;

import java.awt.geom.Area;

public class TextAreaFont extends EmbeddedFont {
	
	public TextAreaFont(FontType type, String field, byte[] data) {
		super(type, field, data);
	}

	@Override
	public Area getGlyphOutline(int glyphIdx, String string, String glyphName, boolean ignoreHinting) {
		// No glyph outlines available
		return null;
	}
}
