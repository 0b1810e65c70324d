package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

/**
 * Represents a single character on a PDF page. A word consists of individual characters parsed based on their glyphs.
 * The parsed character is available as {@link #toString()}. Used to find search matches on the PDF page.
 *
 * @see PageTextIndex#addGlyph(Graphics2D, Shape, GlyphInfo) 
 * 
 */
public class TextChar extends TextItem {
	

	private final GlyphInfo glyph;
	private final char character;
	
	private int lineIndex;

	/**
	 * Only the first character of the glyph text is kept for word building, while toString returns
	 * the whole glyph text. An empty glyph text throws here.
	 */
	public TextChar(Rectangle2D bounds, int index, GlyphInfo glyph) {
		
		super(bounds, index);
		this.glyph = glyph;
		this.character = glyph.getText().charAt(0);
		this.type = 2;
		this.lineIndex = 0;
	}

	public char getCharacter() {
		return this.character;
	}

	@Override
	public String toString() {
		return this.glyph.getText();
	}

	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

	public int getLineIndex() {
		return this.lineIndex;
	}
	
	public boolean isSpace() {
		return this.character == ' ';
	}
	
	public GlyphInfo getGlyph() {
		return this.glyph;
	}
}
