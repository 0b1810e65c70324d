/*
 * Wraps one PDF text document and runs signature-placement methods over its pages. A method can
 * either record its single best candidate per page inside itself, or return every candidate it
 * finds. Static helpers even out rows of found positions, order position maps by page, y and x,
 * convert positions to plain maps, and build a one-keyword search. The document is created in the
 * constructor and shared by every call until release() is called. Page work goes through the
 * document's forEachPage and mapPages, which hand each page's text index to the method.
 */
package welroren.secsignerext;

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

public class SignatureLocator {

    /**
     * Used only by alignChunks, to count the words in a search term.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private PdfTextDocument document;

    public SignatureLocator(byte[] data) throws ParseException, PdfException {
        this.document = new PdfTextDocument(data);
    }

    public SignatureLocator(PdfDocument pdfDoc) {
        this.document = new PdfTextDocument(pdfDoc);
    }

    /**
     * A null method is ignored. pickBest runs non-headless, so the method records each page's pick
     * and skips rectangles it already chose. The returned pick is discarded; the method keeps its
     * overall best, which getBest returns.
     */
    public void applyToPages(List<? extends Number> pages, SignatureMethod method) {
        if (method == null)
            return;
        document.forEachPage(pages, pageIndex -> method.pickBest(pageIndex, false));
    }

    public void applyToAllPages(SignatureMethod method) throws ParseException {
        applyToPages(CollectionUtils.range(0, getPageCount()), method);
    }

    public void applyToPage(int page, SignatureMethod method) throws ParseException {
        applyToPages(CollectionUtils.singletonList(page), method);
    }

    /**
     * Pages are visited in order, and on each page the methods run in the collection's iteration
     * order. An empty collection does nothing.
     */
    public void applyAllMethods(Collection<? extends SignatureMethod> methods) {
        if (CollectionUtils.isEmpty(methods))
            return;
        document.forEachPage(CollectionUtils.range(0, getPageCount()),
                pageIndex -> {
                    for (SignatureMethod method: methods)
                        method.pickBest(pageIndex, false); // Stores positions in method.
                });
    }

    /**
     * Unlike applyAllMethods, this collects every candidate instead of one per page, ordered by
     * page and then by method. The headless flag is passed to findPositions.
     */
    public List<? extends SignaturePosition> findAllPositions(Collection<? extends SignatureMethod> methods, boolean headless) {
        List<SignaturePosition> ret = new ArrayList<>();
        if (CollectionUtils.isEmpty(methods))
            return ret;
        document.forEachPage(CollectionUtils.range(0, getPageCount()),
                pageIndex -> {
                    for (SignatureMethod method: methods)
                        // Adds found positions to ret list.
                        ret.addAll(method.findPositions(pageIndex, headless));
                });
        return ret;
    }

    /**
     * Returns null, not an empty list, when method is null. Otherwise mapPages combines what
     * findPositions returns for each listed page.
     */
    public List<? extends SignaturePosition> findPagePositions(List<Integer> pages, SignatureMethod method) {
        return method == null ? null : document.mapPages(pages, pageIndex -> method.findPositions(pageIndex, false));
    }

    public List<? extends SignaturePosition> findAllPagePositions(SignatureMethod method) throws ParseException {
        return findPagePositions(CollectionUtils.range(0, getPageCount()), method);
    }

    /**
     * Only forwards the flag to the document's annotation-rendering setting.
     */
    public void setOption(boolean compressSignaturePadAppearance) {
        document.setRenderAnnotations(compressSignaturePadAppearance);
    }

    public void release() {
        document.release();
    }

    public int getPageCount() {
        return document.getPageCount();
    }

    public PageTextIndex getPage(int pageIndex) {
        return document.getPage(pageIndex);
    }

    public PdfPageRenderer getDocument() {
        return document.getRenderer();
    }

    /**
     * Splits the positions into consecutive chunks, each as long as the search term's word count.
     * For example, 7 positions for a two-word term give chunks of 2, 2, 2 and 1. Within each chunk
     * the positions are grouped into rows, and each row gets a common y and height. Bounds are
     * changed in place through getBounds, so the caller's position objects are modified.
     */
    public static void alignChunks(String searchTerm, List<? extends SignaturePosition> signaturePositions) {
        int chunkSize = WHITESPACE.split(searchTerm).length;
        int numChunks = (signaturePositions.size() + chunkSize - 1) / chunkSize;
        List<List<? extends SignaturePosition>> chunks = IntStream.range(0, numChunks)
                .mapToObj(chunkIndex -> {
                    int start = chunkIndex * chunkSize;
                    int end = Math.min(start + chunkSize, signaturePositions.size());
                    return signaturePositions.subList(start, end);
                })
                .collect(Collectors.toList());
        for (List<? extends SignaturePosition> chunk : chunks) {
            Map<Integer, List<SignaturePosition>> rows = groupByRow(chunk);
            alignRowHeights(rows);
        }
    }

    /**
     * Each position joins the first row whose first member's y is within 3 units of its own;
     * otherwise it starts a new row keyed by the current row count. Because the comparison uses
     * the row's first member, y values 100, 102 and 104 form two rows, [100, 102] and [104]. Rows
     * are searched in the map's iteration order.
     */
    private static Map<Integer, List<SignaturePosition>> groupByRow(List<? extends SignaturePosition> chunk) {
        double rowThreshold = 3;
        Map<Integer, List<SignaturePosition>> rows = new HashMap<>();
        for (SignaturePosition pos : chunk) {
            double posY = pos.getBounds().getY();
            boolean added = false;
            for (Map.Entry<Integer, List<SignaturePosition>> entry : rows.entrySet()) {
                List<SignaturePosition> rowList = entry.getValue();
                if (!rowList.isEmpty()) {
                    double groupY = rowList.get(0).getBounds().getY();
                    if (Math.abs(posY - groupY) <= rowThreshold) {
                        rowList.add(pos);
                        added = true;
                        break;
                    }
                }
            }
            if (!added) {
                int newIdx = rows.size();
                List<SignaturePosition> newList = new ArrayList<>();
                newList.add(pos);
                rows.put(newIdx, newList);
            }
        }
        return rows;
    }

    /**
     * Every member of a row gets the row's mean y and mean height, while its x and width stay the
     * same. For example, heights 10 and 14 at y 100 and 102 become height 12 at y 101.
     */
    private static void alignRowHeights(Map<Integer, List<SignaturePosition>> rows) {
        for (List<SignaturePosition> rowEntries : rows.values()) {
            double sumHeight = 0;
            double sumY = 0;
            for (SignaturePosition pos : rowEntries) {
                sumHeight += pos.getBounds().getHeight();
                sumY += pos.getBounds().getY();
            }
            // Rows built by groupByRow always hold at least one position.
            double avgHeight = sumHeight / rowEntries.size();
            double avgY = rowEntries.isEmpty() ? 0 : sumY / rowEntries.size();
            for (SignaturePosition pos : rowEntries) {
                pos.getBounds().setRect(
                        pos.getBounds().getX(),
                        avgY,
                        pos.getBounds().getWidth(),
                        avgHeight);
            }
        }
    }

    /**
     * Orders maps shaped like toPropertyMap's output: first by page index, then by y, then by x.
     * Both coordinates are floored to two decimals, so 10.004 and 10.009 compare as equal. A
     * missing key, or a value of another type, makes the casts fail with NullPointerException or
     * ClassCastException. The bounds value must be a HashMap.
     */
    public static int compareByPosition(Map<String, Object> a, Map<String, Object> b) {
        final int aPage = (int) a.get("pageIndex");
        final int bPage = (int) b.get("pageIndex");
        if (aPage != bPage)
            return Integer.compare(aPage, bPage);
        final HashMap<String, Object> aPosition = (HashMap<String, Object>) a.get("bounds");
        final HashMap<String, Object> bPosition = (HashMap<String, Object>) b.get("bounds");
        // Compare Y (floor of two decimal places).
        final double aY = (double) aPosition.get("y");
        final double bY = (double) bPosition.get("y");
        // This is floor, not round: 10.019 becomes 10.01, and -0.001 becomes -0.01.
        final double roundedAY = Math.floor(aY * 100) / 100.0;
        final double roundedBY = Math.floor(bY * 100) / 100.0;
        if (roundedAY != roundedBY)
            return Double.compare(roundedAY, roundedBY);
        // Compare X (floor of two decimal places).
        final double aX = (double) aPosition.get("x");
        final double bX = (double) bPosition.get("x");
        final double roundedAX = Math.floor(aX * 100) / 100.0;
        final double roundedBX = Math.floor(bX * 100) / 100.0;
        return Double.compare(roundedAX, roundedBX);
    }

    /**
     * Copies the rectangle's x, y, width and height as Double values under "x", "y", "w" and "h"
     * in a HashMap, as compareByPosition's cast requires. It then adds the page index and page
     * size.
     */
    @NotNull
    public static Map<String, Object> toPropertyMap(SignaturePosition signaturePosition) {
        final Map<String, Object> bounds = new HashMap<>();
        bounds.put("x", signaturePosition.getBounds().getX());
        bounds.put("y", signaturePosition.getBounds().getY());
        bounds.put("w", signaturePosition.getBounds().getWidth());
        bounds.put("h", signaturePosition.getBounds().getHeight());
        final Map<String, Object> ret = new HashMap<>();
        ret.put("bounds", bounds);
        ret.put("pageIndex", signaturePosition.getPage());
        ret.put("pageHeight", signaturePosition.getPageHeight());
        ret.put("pageWidth", signaturePosition.getPageWidth());
        return ret;
    }

    /**
     * Returns a one-entry map from a new keyword method to its parameters: the term under
     * "searchphrase" and "all" under "pagemode". No layout is set on the method, so its placeRect
     * returns match bounds unchanged until setLayout is called.
     */
    @NotNull
    public static Map<KeywordSignatureMethod, Map<String, Object>> buildKeywordSearch(String searchterm) {
        final Map<String, Object> methodParams = new HashMap<>();
        methodParams.put("searchphrase", searchterm);
        methodParams.put("pagemode", "all");
        final KeywordSignatureMethod keywordMethod = new KeywordSignatureMethod(searchterm);
        final Map<KeywordSignatureMethod, Map<String, Object>> ret = new HashMap<>();
        ret.put(keywordMethod, methodParams);
        return ret;
    }


}
