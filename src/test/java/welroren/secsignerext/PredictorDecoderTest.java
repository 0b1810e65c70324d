/*
 * Checks PredictorDecoder undoing TIFF and per-row PNG prediction on rows of two pixels with two
 * components each, and a single-filter StreamFilters.decodeStream call.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PredictorDecoderTest {

    @Test
    void tiffPredictorAddsSameComponentOfPreviousPixel() throws Exception {
        byte[] data = {10, 20, 1, 2};
        // One row of two pixels: each byte adds the same component one pixel back, so 1+10=11 and
        // 2+20=22.
        byte[] decoded = new PredictorDecoder(data, 2, Map.of("Colors", "2", "Columns", "2")).decode();
        assertArrayEquals(new byte[] {10, 20, 11, 22}, decoded);
    }

    @Test
    void pngAverageAndPaethUseUnsignedBytesPerChannel() throws Exception {
        byte[] data = {
            0, (byte) 200, 100, 0, 0,
            3, 1, 1, 1, 1,
            4, 0, 0, 5, 0};
        // Each row starts with a filter byte. Filter 3 gives 1+(0+200)/2=101, where a signed 200
        // would give -27, and filter 4 gives 5+51=56.
        byte[] decoded = new PredictorDecoder(data, 15, Map.of("Colors", "2", "Columns", "2")).decode();
        assertArrayEquals(new byte[] {
            (byte) 200, 100, 0, 0,
            101, 51, 51, 26,
            101, 51, 56, 26}, decoded);
    }

    @Test
    void singleFilterWithoutDecodeParmsDecodes() throws Exception {
        assertArrayEquals(new byte[] {'A', 'B'}, StreamFilters.decodeStream("4142>".getBytes(), new PdfName("AHx"), null, 2, 1));
    }
}
