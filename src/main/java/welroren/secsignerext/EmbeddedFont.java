package welroren.secsignerext;

import java.awt.geom.Area;
import java.text.ParseException;
import java.util.Map;

public abstract class EmbeddedFont 
{
	/** Type of the font */
	protected FontType fontType;
	/** Flags of the font */
	protected int flags = 1;
	/** The encodings for the glyph names */
	protected String[] encodings;
	/** List of glyph names (glyph id to name) */
	protected Map<Integer,String> glyphNames;
	/** Name of the font */
	protected String fontName;
	/** Bytes of the embedded font program */
	protected byte[] fontData;
	/** Flag notifying that the font is embedded */
	protected boolean embedded;
	/** Flag notifying that the font is in a subset */
	protected boolean subset;
	/** Flag notifying that the font must be regarded as embedded */
	protected boolean forceEmbed;
	
	public static final EmbeddedFont createFont(PdfFontImpl font, FontType fontType, boolean subset,
			int flags, boolean forceEmbed, String fontName, byte[] fontData) throws ParseException
	{
		EmbeddedFont embFont = null;
		switch (fontType)
		{
			case TRUETYPE:
				embFont = new OpenTypeFont(fontType, fontName, fontData);
				break;

			case TYPE1:
				embFont = new EmbeddedType1FontProgram(fontType, fontName, fontData);
				break;
				
			case TYPE1C:
				embFont = new FontProgram(fontType, fontName, fontData);
				break;
				
			case CIDTYPE0:
			case CIDTYPE0C:
				embFont = new EmbeddedType1Font(fontType,fontName,fontData);
				break;
				
			case CIDTYPE2:
				embFont = new EmbeddedCffFont(fontType, fontName, fontData);
				break;
			case TYPE3:
			case OPENTYPE:
				embFont = new TextAreaFont(fontType,fontName,fontData);
					break;
		}
		
		if (embFont == null)
		{
			Logger.logWarning("Could not read embedded font file data of type " + fontType);
		}
		else
		{
			embFont.subset = subset;
			embFont.forceEmbed = forceEmbed;
			embFont.flags = flags;
			embFont.initFont(font);
		}
		
		return embFont;
	}
	
	/**
	 * Creates a new instance.
	 * 
	 * @param fontType type of the font
	 * @param fontName name of the font
	 * @param fontData bytes of the embedded font program
	 */
	protected EmbeddedFont(FontType fontType, String fontName, byte[] fontData)
	{
		this.fontType = fontType;
		this.fontName = fontName;
		this.fontData = fontData;
	}
	
	/**
	 * Initializes the font. Does nothing by default.
	 * 
	 * @param font the PDF font
	 * @throws ParseException
	 */
	protected void initFont(PdfFontImpl font) throws ParseException
	{
	}
	
	/**
	 * Returns the type of the font program extractor (and font).
	 * 
	 * @return type of the font
	 */
	public FontType getFontType()
	{
		return fontType;
	}
	
	/**
	 * Returns whether the font is embedded in the PDF document (so the outlines
	 * could be extracted).
	 * 
	 * @return true if the outlines of the font are embedded, otherwise false
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}
	
	public boolean isCidFlagged() {
		return (this.flags == 7 || this.flags == 8);
	}
	
	/**
	 * Gets the outline path for the glyph with the specified ID.
	 * 
	 * @param glyphId ID of the requested glyph
	 * @return the path of the glyph outlines
	 */
	public abstract Area getGlyphOutline(int glyphId, String glyphName, String encoding, boolean tolerant);
}
