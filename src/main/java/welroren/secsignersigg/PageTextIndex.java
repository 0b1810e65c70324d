package welroren.secsignersigg;

import welroren.secsignerext.StringUtil;
import welroren.secsignerext.CollectionUtils;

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
import welroren.secsignerext.Logger;

/**
 * Contains the text items for a single PDF page. The items are added during parsing and
 * are used when searching for text on the page.
 *
 * @see #addGlyph(Graphics2D, Shape, GlyphInfo)
 * @see #addItem(Graphics2D, Shape)
 */
public class PageTextIndex {

	/**
	 * Zero-based; search logs it plus one as the page number.
	 */
	private final int pageIndex;
	private final int pageWidth;
	private final int pageHeight;

	/**
	 * Shared by addGlyph and addItem, so item indices follow the order in which glyphs and other
	 * items were added.
	 */
	private int sequence;

	/**
	 * Holds characters and other items in drawing order. buildWords appends the finished words
	 * here as well.
	 */
	private final List<TextItem> items = new ArrayList<TextItem>(4096);
	private final List<TextWord> words = new ArrayList<TextWord>(796);
	
	private final List<TextRun> textRuns = new ArrayList<TextRun>(512);

	public PageTextIndex(int pageIndex, int pageWidth, int pageHeight) {
		this.pageIndex = pageIndex;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	/**
	 * Expects addFontRun to have been called first, because the glyph is filed under the last run
	 * added.
	 */
	public void addGlyph(Graphics2D g, Shape shape, GlyphInfo glyphInfo) {
		
		TextChar textChar = new TextChar(computeBounds(g, shape), this.sequence++, glyphInfo); 
		this.items.add(textChar);
		
		// the glyph belongs to the most recently added text run
		glyphInfo.setRunNumber(this.textRuns.size());
		// Run numbers are one-based (the run count), hence the minus one.
		this.textRuns.get(glyphInfo.getRunNumber() - 1).addChar(textChar);

	}
	
	/**
	 * Adds an item to the index.
	 */
	public void addItem(Graphics2D g, Shape shape) {
		TextItem item = new TextItem(computeBounds(g, shape), sequence++);
		this.items.add(item);
	}

	/**
	 * Builds a list of words from the character items on the page. The words are used
	 * for the word based searches.
	 */
	public List<TextWord> buildWords() {
		
		// The word list is built once and reused. A page that yields no words is rebuilt on every
		// call.
		if(!this.words.isEmpty())
			return this.words;
		
		// group items by line
		Map<Integer, List<TextChar>> lines = new HashMap<Integer, List<TextChar>>();
		
		// estimate the line for each item and group items by line
		LineAssigner estimater = new LineAssigner();
		for (TextItem item : this.items) {
			
			// we only want chars, not words
			if(item.type != 2)
				continue;
			
			// A negative line leaves the character out of every word.
			int line = estimater.assignLine(item.getBounds());
			if (line < 0)
				continue;
			
				
			lines.computeIfAbsent(line, k -> new ArrayList<TextChar>()).add((TextChar)item);
			
			item.setLine(line);
		}

		lines.entrySet().stream().forEach(entry -> {
			layoutLine(entry.getKey(), entry.getValue());
		});
		
		// also add the words to the item list
		this.items.addAll(words);
		
		return words;
	}
	
	/**
	 * Gives each character a position within its line, sorts the line by that position and then x,
	 * and splits it into words at spaces, line-index changes and wide gaps. Sorts lineChars in
	 * place.
	 */
	private final void layoutLine(Integer line, List<TextChar> lineChars) {
		
		LinkedList<TextChar> prevChars = new LinkedList<TextChar>();
		for (TextChar item : lineChars) {
			
			// find the preceding character
			TextChar prevItem = (TextChar)item.findPrevious(prevChars);
			
			// if this is not a space assign the line index after the previous char
			if(item.isSpace() == false && prevItem != null) {
				
				item.setLineIndex(prevItem.getLineIndex() + 1);
				
			}
			else if(prevChars.isEmpty() == false) {
				// otherwise assign the same line index as the last char
				item.setLineIndex(prevChars.getLast().getLineIndex());
			}
			
			prevChars.add(item);
		}
		
		// sort characters by line index, then by x
		lineChars.sort(Comparator.comparingInt(TextChar::getLineIndex).thenComparingDouble(TextItem::getX));
		
		// separate the lines into words
		int lastChar = 0;
		int charCount = lineChars.size();
		StringBuilder wordBuilder = new StringBuilder();
		
		for (int i = 0; i < charCount; i++) {
			
			TextChar currentItem = lineChars.get(i);
			
			if(currentItem.isSpace()) {
				// The range handed over ends at the space itself, so the space's bounds belong to
				// the word.
				lastChar = flushWord(wordBuilder, line, lastChar, i, lineChars);
				continue;
			}
			
			wordBuilder.append(currentItem.getCharacter());
			
			TextChar nextItem;
			if(i == charCount - 1)
				nextItem = null;
			else
				nextItem = lineChars.get(i + 1);
			
			// A word also ends before a character on another line index, or one that starts far to
			// the right.
			boolean isLineEnd = nextItem == null 
									|| isDifferentLine(currentItem, nextItem) 
									|| isGapBetween(currentItem, nextItem);
			
			if(isLineEnd)
				lastChar = flushWord(wordBuilder, line, lastChar, i, lineChars);
		}
	}
	
	/**
	 * A gap means the next character starts more than three widths of the current one past its x.
	 * With x 100 and width 5, only x above 115 starts a new word. A following space never counts,
	 * because the space flushes the word itself.
	 */
	private final boolean isGapBetween(TextChar ch0, TextChar ch1) {
		
		if(ch0 == null || ch1 == null)
			return true;
		
		if(ch1.isSpace())
			return false;
		
		return ch0.x + 3.0 * ch0.width < ch1.x;
	}
	
	private final boolean isDifferentLine(TextChar ch0, TextChar ch1) {
		
		if(ch0 == null || ch1 == null)
			return false;
		
		return ch0.getLineIndex() != ch1.getLineIndex();
	}

	/**
	 * Returns to + 1, the start of the next word, whether or not a word was added. The word spans
	 * lineChars from..to inclusive.
	 */
	private final int flushWord(StringBuilder wordBuilder, int line, int from, int to, List<TextChar> lineChars) {

		String word = wordBuilder.toString().trim();
		if (StringUtil.isBlank(word)) {
			return to + 1;
		}
		
		TextWord wordItem = new TextWord(word, line, lineChars.subList(from, to + 1));
		
		this.words.add(wordItem);

		wordBuilder.setLength(0);
		
		return to + 1;
	}
	
	/**
	 * Search the page for the given search term.
	 * Single words are searched in the text runs and then in the word list. Phrases are searched the same way;
	 * unless an exact search is requested, the hits of each phrase are then merged into one hit per row.
	 * @param searchTerm the search phrase
	 * @param exactSearch true to return the phrase hits word by word, false to merge them
	 * @return list of the found matches
	 */
	public List<SearchHit> search(String searchTerm, boolean exactSearch) {

		if (StringUtil.isBlank(searchTerm)) {
			return Collections.emptyList();
		}

		// Hits are matched against lowercased text, so the search ignores case.
		String lowerSearch = searchTerm.toLowerCase();
		
		// Only the space character separates search words; tabs and other whitespace stay inside a
		// word.
		String[] searchWords = StringUtil.removeBlank(lowerSearch.split(" "));
		
		if(searchWords == null || searchWords.length == 0)
			return Collections.emptyList();
		
		List<SearchHit> resultList;
		
		try {
			
			if(searchWords.length == 1)
				// single word search finds all occurrences of text in the page
				resultList = searchWithFallback(lowerSearch, searchWords);
			else {
					resultList = searchMultiWord(lowerSearch, searchWords);
					// alignMatchRows reads the hits in consecutive groups of searchWords.length,
					// one group per phrase match.
					if(exactSearch == false)
						resultList = alignMatchRows(resultList, searchWords);
				}
			
		} catch(RuntimeException ex) {
			
			Logger.error(ex, "[AUTO-SIG-POS] Error during search of phrase \"" 
				+ lowerSearch + "\" on page " + (pageIndex + 1));
			
			resultList = Collections.emptyList();
		}
		
		return resultList;
	}

	/**
	 * Aligns the rows of words that belong to the same phrase so that all words from the phrase have the same y coordinate.
	 * @param result search results to process
	 * @param phrase phrase that was searched for
	 */
	private final List<SearchHit> alignMatchRows(List<SearchHit> result, String[] phrase) {
		
		// Each group becomes one hit built from its first hit's x, the average y and height, and
		// the summed widths, which leave out the spaces between words. Heights 10 and 12 at y 100
		// and 103 give y 101.5 and height 11.
		List<SearchHit> aligned = new ArrayList<SearchHit>();
		
		for(int i = 0; i < result.size(); i+=phrase.length) {

			// calculate the average height, average line y coordinate and total width of the row
			double avgHght = 0;
			double lineY = 0;
			double width = 0;
			
			for(int j = i; j < i + phrase.length && j < result.size(); j++) {
				
				Rectangle2D bounds = result.get(j).getBounds();
				avgHght += bounds.getHeight();
				lineY += bounds.getY();
				width += bounds.getWidth();
			}
			
			avgHght = avgHght / phrase.length;
			lineY = lineY / phrase.length;
			
			// also check that the hit rows belong to the same line
			double lineY2 = result.get(i).getBounds().getY();
			
			// A hit more than one average height away from the first hit's y marks the group as
			// spanning lines.
			boolean sameLine = true;
			
			for(int j = i; j < i + phrase.length && j < result.size(); j++) {
				
				if(Math.abs(result.get(j).getBounds().getY() - lineY2) > avgHght) {
					sameLine = false;
					break;
				}
			}
			
			// if we have words from different lines keep the first hit as it is
			if(sameLine == false) {
				// Only the first hit survives; the rest of the group is dropped.
				aligned.add(result.get(i));
				continue;
			}
			
			// modify the hit row to adjust heights and y coordinates
			SearchHit hitResult = new SearchHit(result.get(i).getPhrase());
			Rectangle2D resultBounds = result.get(i).getBounds();
			hitResult.setBounds(new Rectangle2D.Double(resultBounds.getX(), lineY, width, avgHght));
			
			aligned.add(hitResult);
		}
		
		return aligned;
	}

	/**
	 * Finds all matches of a single word in the text runs. If this returns nothing then it falls back
	 * on the search in the word list.
	 */
	private final @NotNull List<SearchHit> searchWithFallback(String searchPhrase, String[] searchWords) {
		
		// searchIndexed never matches across two runs. When it finds nothing, the word-list
		// fallback builds the word list on first use.
		List<SearchHit> linkedList = searchIndexed(searchPhrase, searchWords);
		
		// fall back on the word list search if there was no match
		if(CollectionUtils.isEmpty(linkedList)) 
			linkedList = searchWordList(searchPhrase, searchWords);
		
		return linkedList;
	}
	
	/**
	 * Fast but basic single word search.
	 */
	private final @NotNull List<SearchHit> searchIndexed(String searchPhrase, String[] searchWords) {
		LinkedList<SearchHit> linkedList = new LinkedList<SearchHit>();
		
		// search only among the ones which have hits
		for (TextRun textRun : textRuns) {
			
			List<Integer> occurr = textRun.findIndices(searchWords[0]);
			if(occurr.isEmpty())
				continue;
			
			for(int charIndex : occurr) {
				
				List<TextChar> chars = textRun.getChars(charIndex, searchWords[0].length());
				
				TextWord word = new TextWord(searchWords[0], 0, chars);
				SearchHit hit = new SearchHit(searchPhrase, word);
				
				linkedList.add(hit);
			}
			
		}
		
		return linkedList;
	}
	

	/**
	 * Finds the words from the word list built by {@link #buildWords()} that contain the search term.
	 */
	private final @NotNull List<SearchHit> searchWordList(String searchPhrase, String[] searchWords) {
		LinkedList<SearchHit> linkedList = new LinkedList<SearchHit>();
		
		for (TextWord textWord : buildWords()) {
			
			if(textWord == null || textWord.getLowerText() == null)
				continue;
			
			// Substring match, so a search for sign also hits signature.
			if(textWord.getLowerText().contains(searchWords[0]))
				linkedList.add(new SearchHit(searchPhrase, textWord));
		}
		
		return linkedList;
	}
	
	/**
	 * Finds matches of a phrase in the text runs. If this returns nothing then it falls back
	 * on the search in the word list.
	 */
	private final @NotNull List<SearchHit> searchMultiWord(String searchPhrase, String[] searchWords) {
		
		List<SearchHit> linkedList = searchAcrossRuns(searchPhrase, searchWords);
		
		// use the list search as a last resort if the optimized search above cannot find results
		if(CollectionUtils.isEmpty(linkedList))
			linkedList = searchWordSequence(searchPhrase, searchWords);
		
		return linkedList;
	}
	
	/**
	 * Search fast loop for phrases that goes only through the characters stored in the text runs. Use this as a fast way to look
	 * for multi-word phrases inside the text runs.
	 */
	private final @NotNull List<SearchHit> searchAcrossRuns(String searchPhrase, String[] searchWords) {

		LinkedList<SearchHit> linkedList = new LinkedList<SearchHit>();
		
		// first find runs that contain the first word
		for(int i = 0; i < textRuns.size(); i++) {
			
			List<Integer> occurr = textRuns.get(i).findIndices(searchWords[0]);
			if(occurr.isEmpty())
				continue;
			
			for(int charIndex : occurr) {
				
				List<TextWord> words = new ArrayList<TextWord>();
				
				int runIndex = i;
				
				int searchW = 0;
				int searchC = charIndex;
				int foundC = 0;
				
				// Words are rejoined with single spaces, so the text must hold exactly one space
				// between them to match.
				String phrase = String.join(" ", searchWords);
				
				boolean match = true;
				
				while(match) {
					
					if(runIndex >= textRuns.size()) {
						match = false;
						continue;
					}
					
					// Compares one character at a time from the first word's occurrence, moving
					// into the next run when the current one ends.
					char currentText = Character.toLowerCase(textRuns.get(runIndex).joinChars().charAt(searchC));
					char currentSearch = Character.toLowerCase(phrase.charAt(foundC));
					
					if(currentText == currentSearch) {
						
						int offset = runIndex;
						// searchC points at the space after the word, so the word started its
						// length before it. For the phrase's last character it points at the
						// word's last letter, hence the length minus one below.
						int startIndex = searchC - searchWords[searchW].length();
						
						// check if the current character is a space or the last char of the search phrase
						if(phrase.charAt(foundC) == ' ' || foundC == phrase.length() - 1) {
							
							// a run that holds only a space takes the word from the run before it
							if(" ".equals(textRuns.get(runIndex).joinChars())) {
								offset = runIndex - 1;
								startIndex = 0;
							}
							
							if(foundC == phrase.length() - 1)
								startIndex = searchC - (searchWords[searchW].length() - 1);
							
							List<TextChar> chars = textRuns.get(offset).getChars(startIndex, searchWords[searchW].length());
							
							TextWord word = new TextWord(searchWords[searchW], startIndex, chars);
							
							words.add(word);
							
							searchW++;
						}
						
						foundC++;
						searchC++;
					}
					else {
						match = false;
						continue;
					}
					
					// end of text chunk at current index, continuing the search in the next chunk
					while(runIndex < textRuns.size() && searchC >= textRuns.get(runIndex).joinChars().length()) {
						runIndex++;
						searchC = 0;
					}
					
					// end of search, all characters matched
					if(foundC == phrase.length()) {
						break;
					}
				}
					
				// only accept the match if every word of the phrase was found
				if(words.size() == searchWords.length) {
					
					// Each word becomes its own hit, in phrase order, which is the grouping
					// alignMatchRows expects.
					for(TextWord word : words)
						linkedList.add(new SearchHit(searchPhrase, word));
				}
			}
		}
		
		return linkedList;
	}
	
	/**
	 * 
	 * Search slow fallback loop that goes through the word list returned by {@link #buildWords()}
	 * 
	 */
	private final @NotNull List<SearchHit> searchWordSequence(String searchPhrase, String[] searchWords) {
		
		List<SearchHit> phraseMatchWords = new ArrayList<SearchHit>();
		
		// A match needs searchWords.length consecutive words, each containing the matching search
		// word. Scanning resumes after a match, so matches never overlap, and each match yields
		// one hit per word, in phrase order.
		List<TextWord> words = buildWords();
		
		int i = 0;
		while(i < words.size()) {
			
			boolean match = true;
			
			for(int j = 0; j < searchWords.length; j++) {
				
				int wordIndex = i + j;
				
				if(wordIndex > words.size() - 1) {
					match = false;
					break;
				}
				
				TextWord word = words.get(wordIndex);
				if(word == null || word.getLowerText().contains(searchWords[j]) == false) {
					match = false;
					break;
				}
			}
			
			if(match == false) {
				i++;
				continue;
			}
			
			List<TextWord> phraseMatch = words.subList(i, i + searchWords.length);
			for(TextWord matchWord : phraseMatch)
				phraseMatchWords.add(new SearchHit(searchPhrase, matchWord));
			
			i += searchWords.length;
		}
		
		return phraseMatchWords;
	}

	public List<TextItem> getItems() {
		return this.items;
	}

	/**
	 * Position comes only from the transform's translation, and size from the shape's bounds times
	 * the scale. The shape's own x and y are ignored. A 6 by 10 shape at scale 2 and -2 gives
	 * width 12 and height -20.
	 */
	private static Rectangle2D computeBounds(Graphics2D g, Shape shape) {
		Rectangle2D original = shape.getBounds2D();

		AffineTransform at = g.getTransform();

		double x = at.getTranslateX();
		double y = at.getTranslateY();
		double w = original.getWidth() * at.getScaleX();
		double h = original.getHeight() * at.getScaleY();

		return new Rectangle2D.Double(x, y, w, h);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}
	
	public void reset() {
		
		CollectionUtils.releaseAll(items, TextItem::release);
		CollectionUtils.clear(words);
		CollectionUtils.releaseAll(textRuns, TextRun::release);
	}

	public void addFontRun(@NotNull PdfFont font) {
		
		Objects.requireNonNull(font, "Cannot add new rendered text. PDFFont is null.");
		
		TextRun run = new TextRun("", font);
		textRuns.add(run);
	}
	
	public List<TextRun> getTextRuns() {
		return this.textRuns;
	}

}
