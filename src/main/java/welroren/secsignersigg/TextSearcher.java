package welroren.secsignersigg;

import welroren.secsignerext.CollectionUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Facade providing access to text search functionality.
 * Use for retrieving locations of found matches.
 * Enable caching to speed up multiple consecutive searches.
 * </p>
 *
 */
public class TextSearcher {
	
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
	
	private PdfDocument document;
	
	public TextSearcher(byte[] fileBytes) throws ParseException, PdfException {
		this.document = new PdfDocument(fileBytes);
	}

	public TextSearcher(PdfSource inputStream) {
		this.document = new PdfDocument(inputStream);
	}
	
	/**
	 * A null callback does nothing. Each page is passed with false as the second argument.
	 */
	public void forPages(List<? extends Number> pageIndexes, PageProcessor pageCallback) {
		
		if(pageCallback == null)
			return;
		
		document.forEachPage(pageIndexes, page -> {
			pageCallback.process(page, false);
		});
	}
	
	public void forAllPages(PageProcessor pageCallback) throws ParseException {
		forPages(CollectionUtils.range(0, getPageCount()), pageCallback);
	}

	public void forPage(int pageIndex, PageProcessor pageCallback) throws ParseException {
		forPages(CollectionUtils.singletonList(pageIndex), pageCallback);
	}
	
	public void applyAll(Collection<? extends PageProcessor> pageCallbacks) {
		
		if(CollectionUtils.isEmpty(pageCallbacks))
			return;
		
		document.forEachPage(CollectionUtils.range(0, getPageCount()), page -> {
			for (var pageCallback : pageCallbacks) {
				pageCallback.process(page, false);
			}
		});
	}
	
	/**
	 * Returns an empty list, never null, when no callbacks are given. Each page runs all callbacks
	 * in order before the next page.
	 */
	public List<? extends SearchMatch> collectPages(Collection<? extends PageProcessor> pageCallbacks, boolean parallel) {
		
		var resultList = new ArrayList<SearchMatch>();
		
		if(CollectionUtils.isEmpty(pageCallbacks))
			return resultList;
		
		document.forEachPage(CollectionUtils.range(0, getPageCount()), page -> {
			
			for (PageProcessor pageCallback : pageCallbacks) {
				
				List<? extends SearchMatch> results = pageCallback.findMatches(page, parallel);
				
				resultList.addAll(results);
			}
		});
		
		return resultList;
	}
	
	/**
	 * Unlike collectPages, a null callback yields null rather than an empty list.
	 */
	public List<? extends SearchMatch> collectForPages(List<Integer> pageIndexes, PageProcessor pageCallback) {
		
		if(pageCallback == null)
			return null;
		
		return document.collectFromPages(pageIndexes, page -> {
			return pageCallback.findMatches(page, false);
		});
	}
	
	public List<? extends SearchMatch> collectAllPages(PageProcessor pageCallback) throws ParseException {
		return collectForPages(CollectionUtils.range(0, getPageCount()), pageCallback);
	}
	
	/**
	 * Enable or disable caching of the page data.
	 */
	public void setCachingEnabled(boolean useCache) {
		document.setCachingEnabled(useCache);
	}
	
	/**
	 * Clear the stored page data.
	 */
	public void reset() {
		document.reset();
	}
	
	public int getPageCount() {
		return document.getPageCount();
	}
	
	public PageTextIndex getPage(int pageIndex) {
		return document.getPage(pageIndex);
	}
	
	public ParsedDocument getDocument() {
		return document.getDocument();
	}
	
	/**
	 * Treats results as consecutive groups of one phrase each, sized by the word count of
	 * searchPhrase, and aligns rows only inside each group. With 7 results and 3 words the groups
	 * hold 3, 3 and 1 results.
	 */
	public static void alignGroups(String searchPhrase, List<? extends SearchMatch> results) {
		
		int wordCount = WHITESPACE_PATTERN.split(searchPhrase).length;
		
	    // split the results into groups of one phrase each
	    List<List<SearchMatch>> groups = IntStream
	        .range(0, (results.size() + wordCount - 1) / wordCount) // Ceiling division
	        .mapToObj(i -> (List<SearchMatch>) new ArrayList<SearchMatch>(results.subList(i * wordCount, Math.min((i + 1) * wordCount, results.size()))))
	        .collect(Collectors.toList());
	    
	    for (List<SearchMatch> group : groups) {
	        
	    	// Group items by their y-coordinate rows
	    	Map<Integer, List<SearchMatch>> rows = groupByRow(group);
	        
	        // Align items within each row
	        alignRows(rows);
	    }
	}
	
	/**
	 * Groups SearchMatch items by Y coordinate rows
	 * 
	 * @param items List of SearchMatch items
	 * @return Map where keys are row indices and values are lists of items in that row
	 */
	private static Map<Integer, List<SearchMatch>> groupByRow(List<? extends SearchMatch> items) {
	    
		double yTolerance = 3; // Tolerance for grouping items in the same row
		
	    Map<Integer, List<SearchMatch>> rows = new HashMap<>();
	    int rowIndex = 0;
	    
	    for (SearchMatch item : items) {
	        double y = item.getBounds().getY();
	        
	        // Find if this item matches any existing row
	        boolean foundRow = false;
	        for (Map.Entry<Integer, List<SearchMatch>> rowEntry : rows.entrySet()) {
	            List<SearchMatch> rowItems = rowEntry.getValue();
	            
	            // Check if the item's y-coordinate is close to the first item in the row
	            if (!rowItems.isEmpty()) {
	            	
	                // Each item is compared with the first item of a row, not the row average.
	                // With y 100, 102.5 and 104, the third starts a new row because it is 4 away
	                // from 100.
	                double rowY = rowItems.get(0).getBounds().getY();
	                
	                if (Math.abs(y - rowY) <= yTolerance) {
	                    rowItems.add(item);
	                    foundRow = true;
	                    break;
	                }
	            }
	        }
	        
	        // Create new row if no matching row found
	        if (!foundRow) {
	            rows.put(rowIndex, new ArrayList<>());
	            rows.get(rowIndex).add(item);
	            rowIndex++;
	        }
	    }
	    
	    return rows;
	}

	/**
	 * Aligns items within each row: all items of a row get the average y-coordinate
	 * and the average height of the row.
	 * 
	 * @param rows Map of row index to list of items
	 */
	private static void alignRows(Map<Integer, List<SearchMatch>> rows) {
	    
	    for (List<SearchMatch> rowItems : rows.values()) {
	        
			double totalY = 0;
			double totalHeight = 0;
	        
	        for(SearchMatch item : rowItems) {
	        	
	        	totalHeight += item.getBounds().getHeight();
	        	totalY += item.getBounds().getY();
	        }
	        
	        // Heights 10 and 12 at y 100 and 102 both become height 11 at y 101; x and width stay.
	        double avgHeight = totalHeight / (double)rowItems.size();
	        
	        double avgY = rowItems.isEmpty() ? 0 : totalY / (double)rowItems.size();
	        
	        // Align all items to have the same y-coordinate
	        for (SearchMatch item : rowItems) {
	        	
	            item.getBounds().setRect(item.getBounds()
	            	.getX(), avgY, item.getBounds().getWidth(), avgHeight);
	        }
	    }
	}
	
	/**
	 * <p>Compares two maps created by {@link #toMap(SearchMatch)}, to be used for sorting:
	 * <pre>Collections.sort(result, TextSearcher::compareMatches);</pre></p>
	 *
	 * <p>Compares hierarchically:
	 * <ul>
	 * <li>first by {@code pageIndex}</li>
	 * <li>then by {@code bounds.y}</li>
	 * <li>then by {@code bounds.x}</li>
	 * </ul></p>
	 *
	 * @param a the first object to be compared
	 * @param b the second object to be compared
	 * @return a negative integer, zero, or a positive integer, if the first argument is less than,
	 *         equal to, or greater than the second
	 */
	@SuppressWarnings("unchecked")
	public static int compareMatches(Map<String, Object> a, Map<String, Object> b) {

		// compare by pageIndex
		int aPageIndex = ((Integer) a.get("pageIndex")).intValue();
		int bPageIndex = ((Integer) b.get("pageIndex")).intValue();
		if (aPageIndex != bPageIndex) {
			return Integer.compare(aPageIndex, bPageIndex);
		}

		// The maps must have the layout toMap builds. A missing key throws on unboxing, and a
		// wrong value type throws ClassCastException.
		Map<String, Double> aBounds = (HashMap<String, Double>) a.get("bounds");
		Map<String, Double> bBounds = (HashMap<String, Double>) b.get("bounds");

		// compare by vertical position
		double aYPos = aBounds.get("y");
		double bYPos = bBounds.get("y");

		// truncate the last digits so that nearly equal coordinates compare as equal
		aYPos = prepareCoordinateForCompare(aYPos);
		bYPos = prepareCoordinateForCompare(bYPos);

		if (aYPos != bYPos) {
			return Double.compare(aYPos, bYPos);
		}

		// compare by horizontal position
		double aXPos = aBounds.get("x");
		double bXPos = bBounds.get("x");

		// truncate the last digits so that nearly equal coordinates compare as equal
		aXPos = prepareCoordinateForCompare(aXPos);
		bXPos = prepareCoordinateForCompare(bXPos);

		return Double.compare(aXPos, bXPos);
	}

	/**
	 * Truncates the coordinate to two decimal places.
	 */
	private static double prepareCoordinateForCompare(double coordinate) {
		// Floors rather than rounds, so 12.341 and 12.349 both become 12.34 and compare equal,
		// while 12.349 and 12.351 do not. Negative values move away from zero: -0.001 becomes
		// -0.01.
		return Math.floor(coordinate * 1e2) / 1e2;
	}

	@NotNull
	public static Map<String, Object> toMap(SearchMatch match) {
		// Coordinates go in as boxed Doubles, which is what compareMatches reads back.
		Map<String, Object> bounds = new HashMap<String, Object>();
		bounds.put("x", match.getBounds().getX());
		bounds.put("y", match.getBounds().getY());
		bounds.put("w", match.getBounds().getWidth());
		bounds.put("h", match.getBounds().getHeight());

		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("bounds", bounds);
		resultMap.put("pageIndex", match.getPageIndex());
		resultMap.put("pageHeight", match.getPageHeight());
		resultMap.put("pageWidth", match.getPageWidth());

		return resultMap;
	}

	@NotNull
	public static Map<SearchPhrase, Map<String, Object>> searchParams(String textToFind) {
		// Searches the whole text on all pages; the phrase is both the map key and the
		// searchphrase option.
		Map<String,Object> searchOptions = new HashMap<String,Object>();
		searchOptions.put("searchphrase", textToFind);
		searchOptions.put("pagemode", "all");

		SearchPhrase searchPhrase = new SearchPhrase(textToFind);
		Map<SearchPhrase, Map<String, Object>> searchPhrases = new HashMap<>();
		searchPhrases.put(searchPhrase, searchOptions);
		
		return searchPhrases;
	}
}
