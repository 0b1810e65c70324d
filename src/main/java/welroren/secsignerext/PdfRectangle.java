package welroren.secsignerext;

import java.awt.Rectangle;
import java.text.ParseException;

/**
 * Represents a PDF rectangle, which is simply a float rectangle though.
 */
public class PdfRectangle extends FloatSize {

  public final float llx;
  public final float lly;

  public PdfRectangle(float llx, float lly, float width, float height) {
    super(width, height);
    this.llx = llx;
    this.lly = lly;
  }

  public static PdfRectangle fromRectangle(Rectangle rectangle) {
    return new PdfRectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
  }

  /**
   * Converts a {@link PdfArray} of four coordinates into a rectangle.
   * The corners are normalized so that the origin is the smaller coordinate pair
   * and width and height are never negative.
   *
   * @param array Has to be an {@link PdfArray} of exactly 4 entries.
   * @return Parsed PDF rectangle.
   * @throws ParseException Thrown if the array is null or does not hold exactly 4 coordinates.
   */
  public static PdfRectangle fromArray(PdfArray array) throws ParseException {
    if (array == null) {
      throw new ParseException("PDF rect array is null.", 0);
    }

    float[] rect = array.toFloatArray();
    if (rect.length != 4) {
      throw new ParseException("PDF rectangle has " + rect.length + " float coordinates instead of 4.", 0);
    }

    final float x = Math.min(rect[0], rect[2]);
    final float y = Math.min(rect[1], rect[3]);
    final float width = rect[0] > rect[2] ? rect[0] - rect[2] : rect[2] - rect[0];
    final float height = rect[1] > rect[3] ? rect[1] - rect[3] : rect[3] - rect[1];

    return new PdfRectangle(x, y, width, height);
  }

  /** The corners llx, lly, urx, ury as a list. */
  public java.util.List<Float> asList() {
    return java.util.Arrays.asList(this.llx, this.lly, this.llx + this.width, this.lly + this.height);
  }

  public float[] toFloatArray() {
    return new float[]{this.llx, this.lly, this.llx + this.width, this.lly + this.height};
  }

  @Override
  public String toString() {
    return "PDFRectangle[x=" + this.llx + ",y=" + this.lly + ",width=" + this.width + ",height=" + this.height + ']';
  }

  public boolean hasNonNegativeOrigin() {
    return this.llx >= 0 && this.lly >= 0;
  }

  public Rectangle toRectangle() {
    return new Rectangle((int) this.llx, (int) this.lly, (int) this.width, (int) this.height);
  }
}
