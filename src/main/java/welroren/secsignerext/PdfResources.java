/*
 * Holds name-keyed tables of fonts, XObjects, shadings, color spaces and patterns for resource
 * lookup. A put replaces any earlier entry under the same name, and a get returns null for unknown
 * names.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PdfResources {
  private Map<PdfName, PdfFontImpl> fonts = new HashMap<>();
  private Map<PdfName, PdfDictionary> xObjects = new HashMap<>();
  private Map<PdfName, PdfShading> shadings = new HashMap<>();
  /**
   * Returned by getColorSpaces as the live map, so changes made through it are seen by
   * getColorSpace.
   */
  @NotNull
  private Map<PdfName, PdfColorSpace> colorSpaces = new HashMap<>();
  private Map<PdfName, PdfDictionary> patterns = new HashMap<>();

  @NotNull
  public Map<PdfName, PdfColorSpace> getColorSpaces() {
    return this.colorSpaces;
  }

  public PdfFontImpl getFont(PdfName fontName) {
    return fonts.get(fontName);
  }

  public void putFont(PdfName fontName, PdfFontImpl pdfFont) {
    fonts.put(fontName, pdfFont);
  }

  public PdfDictionary getXObject(PdfName objectName) {
    return xObjects.get(objectName);
  }

  public void putXObject(PdfName objectName, PdfDictionary xObjectDictionary) {
    xObjects.put(objectName, xObjectDictionary);
  }

  public PdfShading getShading(PdfName name) {
    return shadings.get(name);
  }

  public void putShading(PdfName name, PdfShading shading) {
    shadings.put(name, shading);
  }

  public PdfColorSpace getColorSpace(PdfName name) {
    return colorSpaces.get(name);
  }

  public void putColorSpace(PdfName name, PdfColorSpace colorSpace) {
    colorSpaces.put(name, colorSpace);
  }

  public PdfDictionary getPattern(PdfName name) {
    return patterns.get(name);
  }

  public void putPattern(PdfName name, PdfDictionary pattern) {
    patterns.put(name, pattern);
  }
}
