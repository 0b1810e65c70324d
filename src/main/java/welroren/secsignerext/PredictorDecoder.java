/*
 * Reverses the PDF stream predictors on decoded data. The constructor reads Colors,
 * BitsPerComponent and Columns from the string parameters. It picks PNG, TIFF or no prediction
 * from the predictor code and precomputes the byte length of one row. decode then dispatches once
 * per call to the matching routine, which walks the data row by row, undoing the filter against
 * the previous row.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Map;

/**
 * Applies PNG and TIFF predictors to PDF stream data.
 */
class PredictorDecoder {

  enum PredictorType {TIFF, PNG, NONE}

  private final byte[] data;
  private int colors = 1;
  private int bitsPerComponent = 8;
  private int columns = 1;
  /**
   * Despite its name, holds the byte length of one row: ceil(Columns * Colors * BitsPerComponent /
   * 8).
   */
  private final int bytesPerPixel;

  private PredictorType predictor;


  /**
   * Integer.parseInt throws NumberFormatException on non-numeric parameter values.
   */
  PredictorDecoder(byte[] data, int predictorCode, Map<String, String> params) throws PdfParseException {
    this.data = data;
    if (params != null) {
      String colorsVal = params.get("Colors");
      if (colorsVal != null) {
        this.colors = Integer.parseInt(colorsVal);
      }
      String bitsPerComVal = params.get("BitsPerComponent");
      if (bitsPerComVal != null) {
        this.bitsPerComponent = Integer.parseInt(bitsPerComVal);
      }
      String colVal = params.get("Columns");
      if (colVal != null) {
        this.columns = Integer.parseInt(colVal);
      }
    }

    // Codes 10 and up all select PNG, since each PNG row carries its own filter byte.
    if (predictorCode >= 10) {
      this.predictor = PredictorType.PNG;
    } else if (predictorCode == 2) {
      this.predictor = PredictorType.TIFF;
    } else if (predictorCode == 1) {
      this.predictor = PredictorType.NONE;
    } else {
      throw new PdfParseException("Unknown predictor of value " + predictorCode + " encountered!");
    }

    if (this.colors < 1 || this.bitsPerComponent < 1 || this.columns < 1) {
      throw new PdfParseException("Invalid predictor parameters: Colors " + this.colors +
          ", BitsPerComponent " + this.bitsPerComponent + ", Columns " + this.columns);
    }
    // Long math keeps the product from overflowing before the check. Columns 10, Colors 1, bits 1
    // gives (10 + 7) / 8 = 2 bytes.
    long samplesPerRow = (long) this.columns * this.colors;
    long rowBytes = (samplesPerRow * this.bitsPerComponent + 7) / 8;
    if (samplesPerRow > Integer.MAX_VALUE || rowBytes >= Integer.MAX_VALUE) {
      throw new PdfParseException("Predictor row size too large: Colors " + this.colors +
          ", BitsPerComponent " + this.bitsPerComponent + ", Columns " + this.columns);
    }

    this.bytesPerPixel = (int) rowBytes;
  }


  final byte[] decode() {
    switch (this.predictor) {
      case PNG:
        return decodePng();
      case TIFF:
        return decodeTiff();
      case NONE:
        // Returns the input array itself, not a copy.
        return this.data;
      default:
        throw new IllegalStateException("Unexpected predictor type: " + this.predictor);
    }
  }

  private final byte[] decodeTiff() {
    if (this.bitsPerComponent != 8) {
      throw new UnsupportedOperationException("Applying TIFF predictor with bitsPerComponent " +
          "not equals 8 is not yet implemented! Please provided the PDF if possible to the support.");
    }

    // A trailing partial row is dropped.
    int scanLines = this.data.length / this.bytesPerPixel;

    byte[] previousRow =
        new byte[this.bytesPerPixel];
    byte[] predicted = new byte[this.columns * this.colors * scanLines];

    for (int scanLine = 0; scanLine < scanLines; scanLine++) {
      byte[] currentRow = Arrays.copyOfRange(this.data,
          scanLine * this.bytesPerPixel, (scanLine * this.bytesPerPixel) + this.bytesPerPixel);

      // With 8-bit samples the TIFF predictor equals PNG Sub with a step of Colors bytes.
      PngFilter.SUB.applyFilter(
          previousRow,
          currentRow,
          this.colors);

      System.arraycopy(currentRow, 0, predicted, scanLine * this.bytesPerPixel, currentRow.length);

      previousRow = currentRow;
    }

    return predicted;
  }

  /**
   * Rows are one filter byte plus the row bytes, and the output keeps only the row bytes. For
   * example, two 15-byte rows in 32 input bytes give 30 output bytes.
   */
  private final byte[] decodePng() {

    // Bytes per pixel, rounded up to whole bytes.
    int bpp = (this.bitsPerComponent * this.colors + 7) / 8;

    int scanLines = this.data.length / (this.bytesPerPixel + 1);

    // All zeros, which the filters treat as the row above the first line.
    byte[] previousRow = new byte[this.bytesPerPixel];
    byte[] predicted = new byte[this.bytesPerPixel * scanLines];

    for (int scanLine = 0; scanLine < scanLines; scanLine++) {
      // The scan lines have (bytePerPixel + 1) length because of the first byte in line
      // encoding the filter type the rest the pixels.
      final int currentRowBytes = scanLine * (this.bytesPerPixel + 1);

      // The filter type byte is offset by 10 to look up the filter.
      final PngFilter filter =
          PngFilter.fromKey((byte) (this.data[currentRowBytes] + 10));

      byte[] currentRow = Arrays.copyOfRange(
          this.data,
          currentRowBytes + 1,
          currentRowBytes + 1 + this.bytesPerPixel);
      filter.applyFilter(
          previousRow,
          currentRow,
          bpp);

      System.arraycopy(currentRow, 0, predicted, scanLine * this.bytesPerPixel, currentRow.length);

      previousRow = currentRow;
    }

    return predicted;
  }
}
