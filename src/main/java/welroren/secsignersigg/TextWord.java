package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Represents a single term on a PDF page, e.g. a single word. Used to find search matches on the page.
 *
 * @see PageTextIndex#search(String, boolean)
 */
public class TextWord extends TextItem {

	private final String text;
	private final String lowerText;

	private TextWord(String text, int line) {
		super();
		this.text = text;
		this.lowerText = text != null ? text.toLowerCase() : null;
		this.line = line;
		this.type = 3;
	}
	
	/**
	 * Bounds are the union of all character bounds, and the index is the highest character index.
	 * With no characters the bounds stay null and the index -1.
	 */
	public TextWord(String text, int line, List<TextChar> chars) {
		this(text, line);
		
		Rectangle2D bounds = null;
		int index = -1;
		
		for (TextChar textChar : chars) {
			
			if(bounds == null) 
				bounds = textChar.getBounds();
			
			if(textChar.getIndex() > index)
				index = textChar.getIndex();
			
			Rectangle2D.union(bounds, textChar.getBounds(), bounds);
		}
		
		setBounds(bounds);
		setIndex(index);
		setChars(chars);
	}

	public String getText() {
		return this.text;
	}

	public String getLowerText() {
		return this.lowerText;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
