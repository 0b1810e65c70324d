/*
 * Collects the characters drawn for one font run, joins them into searchable text and rewrites the
 * run's raw text by splicing in replacements. addReplacement finds a pattern in the joined text
 * and records its first and last glyph. applyReplacements later uses those glyphs' offsets into
 * the raw text, which comes from the constructor or setText, to insert the encoded new value.
 */
package welroren.secsignersigg;

import welroren.secsignerext.StringUtil;
import welroren.secsignerext.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import welroren.secsignerext.Logger;

public class TextRun {
	
	private PdfFont font;
	private String text;
	
	private List<TextChar> chars;
	private List<Quadruple<GlyphInfo, GlyphInfo, String, String>> replacements;

	private String cachedText;
	private String lowerText;

	public void setText(String newText) {
		this.text = newText;
	}

	public TextRun(String text, PdfFont font) {
		this.chars = new ArrayList<TextChar>(100);
		this.font = font;
		this.text = text;
	}
	
	public void addChar(TextChar textItem) {
		
		this.chars.add(textItem);
		this.cachedText = null;
	}
	
	public String joinChars() {
		if(cachedText == null) {
			this.cachedText = this.chars.stream()
					.map(String::valueOf)
					.collect(Collectors.joining());
		}
		return this.cachedText;
	}
	
	/**
	 * Returns every start offset of the term in the lowercased joined text, overlapping ones
	 * included, because the search restarts one past each hit: "aa" in "aaa" gives 0 and 1. The
	 * term itself is not lowercased here.
	 */
	public List<Integer> findIndices(String searchTerm) {
		
		if(this.lowerText == null)
			this.lowerText = joinChars().toLowerCase();
		
		List<Integer> indices = new ArrayList<Integer>();
		
		int index = joinChars().toLowerCase().indexOf(searchTerm);
		
		while (index != -1) {
			
			indices.add(index);
			index = joinChars().toLowerCase().indexOf(searchTerm, index + 1);
		}

		return indices;
	}
	
	public int indexOfText(String searchTerm) {
		return joinChars().indexOf(searchTerm);
	}
	
	public void addReplacement(String oldValue, String newValue) {
		
		// Only the first case-sensitive occurrence of oldValue in the joined text is recorded.
		int indexOfPattern = indexOfText(oldValue);
		if(indexOfPattern < 0)
			return; // pattern not found in the run
		
		// Text offsets are turned into char indices because one char's string may hold more than
		// one character.
		GlyphInfo w0 = this.chars.get(charIndexAt(indexOfPattern)).getGlyph();
		GlyphInfo w1 = this.chars.get(charIndexAt(indexOfPattern + oldValue.length() - 1)).getGlyph();
		
		if(this.replacements == null)
			this.replacements = new ArrayList<Quadruple<GlyphInfo, GlyphInfo, String, String>>();
		
		this.replacements.add(Quadruple.of(w0, w1, oldValue, newValue));
	}
	
	public boolean hasReplacements() {
		return CollectionUtils.isNotEmpty(this.replacements);
	}
	
	/**
	 * Sums each char's string length until the total passes textIndex: strings "a", "bc", "d" put
	 * index 2 in char 1. Returns -1 for a negative or too large index.
	 */
	private int charIndexAt(int textIndex) {
		int pos = 0;
		for (int i = 0; i < this.chars.size() && textIndex >= 0; i++) {
			pos += String.valueOf(this.chars.get(i)).length();
			if (pos > textIndex)
				return i;
		}
		return -1;
	}
	
	public void normalizeReplacements() {
		this.replacements = CollectionUtils.clear(this.replacements);
	}
	
	public String applyReplacements() {
		
		if(CollectionUtils.isEmpty(this.replacements))
			return this.text;
		
		// order replacements by the offset of the first glyph
		this.replacements.sort(Comparator.comparingInt(r -> r.getFirst().getOffset()));

		if (this.replacements.stream().anyMatch(r -> r.getFirst().getRunNumber() != r.getSecond().getRunNumber())) {}

		StringBuilder output = new StringBuilder();

		// apply replacements from start to end
		int tailIndex = 0;
		
		// Copies raw text up to the first glyph's offset, appends the encoded new value, then
		// resumes after the last glyph's offset plus length.
		for (Quadruple<GlyphInfo, GlyphInfo, String, String> replacement : this.replacements) {
			 
		    output.append(this.text, tailIndex, replacement.getFirst().getOffset());
		    
		    // The new value is wrapped as <hex> or (literal) to match the encoding of the
		    // pattern's first glyph.
		    boolean first_c_encoding = replacement.getFirst().isHexEncoded() == true;
		    
		    if(replacement.getFirst().isHexEncoded() != replacement.getSecond().isHexEncoded())
		    	Logger.warn("The first charactrer of pattern is encoded differently than the last character of the pattern.");
		    
		    String replacementText = StringUtil.normalize(replacement.getFourth());
		    
		    if(first_c_encoding)
		    	output.append(StringUtil.wrap(this.font.encodeHex(replacementText), '<', '>'));
		    else
		    	output.append(StringUtil.wrap(this.font.encodeLiteral(replacementText), '(', ')'));
		    
		    tailIndex = replacement.getSecond().getOffset() + replacement.getSecond().getLength();
		}
		
		output.append(this.text.substring(tailIndex));
		
		return output.toString();
	}
	
	public String getText() {
		return this.text;
	}
	
	public List<TextChar> getChars(int startIndex, int length) {
		// Maps the text range from start to start+length-1 onto char indices and returns a view of
		// the chars list covering it.
		return this.chars.subList(charIndexAt(startIndex), charIndexAt(startIndex + length - 1) + 1);
	}

	@Override
	public String toString() {
		return joinChars();
	}
	
	public void release() {
		normalizeReplacements();
		chars = CollectionUtils.clear(chars);
		font = null;
		text = null;
		cachedText = null;
	}
	
}
