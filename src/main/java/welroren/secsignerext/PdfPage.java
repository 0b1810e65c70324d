/*
 * Wraps one page dictionary of a PdfDocument and exposes its content bytes, resources, annotations
 * and box geometry. The public constructor checks the Type and gathers Contents, joining an array
 * of streams into one. It then looks up Resources through the Parent chain, resolves annotation
 * references and reads the MediaBox, throwing ParseException if none is found. Boxes are cached;
 * size and origin getters swap axes when the inherited Rotate is an odd multiple of 90. release
 * drops the links to the document and dictionaries.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a PDF page.
 */
public class PdfPage extends PdfValue2 {

  private PdfRectangle mediaBox;
  private PdfRectangle cropBox;

  private PdfDictionary pageDict;
  private PdfDictionary pieceInfo;
  private PdfDictionary contentStream;
  private PdfDictionary resources;
  private List<PdfDictionary> annotations = new ArrayList<>();
  private PdfDocument document;

  public PdfPage(PdfDocument document, int objectNumber, int generation, PdfDictionary pageDict)
      throws ParseException {
    this.objectNumber = objectNumber;
    this.generation = generation;

    this.pageDict = pageDict;
    this.document = document;

    // Both checks must fail to throw, so a Template dictionary is accepted like a Page.
    if (!this.pageDict.isType("Page") && !this.pageDict.isType("Template")) {
      PdfName type = (PdfName) this.pageDict.getObject("Type");
      throw new ParseException("PDF page object " + objectNumber + " is not of type Page or " +
          "Template, but " + type, 0);
    }
    this.pieceInfo = (PdfDictionary) this.pageDict.getResolved("PieceInfo");

    // A single stream is kept as is, while an array is merged by concatContents; any other type is
    // rejected.
    PdfObject obj = this.pageDict.getResolved("Contents");
    if (obj != null) {
      if (obj instanceof PdfDictionary) {
        this.contentStream = (PdfDictionary) obj;
      } else if (obj instanceof PdfArray) {
        concatContents((PdfArray) obj);
      } else {
        throw new ParseException("Unknown object for Contents: " + PdfValue2.toPdfString(obj), 0);
      }
    }

    // An empty dictionary replaces a missing Resources entry, so getResources never returns null
    // after this constructor.
    PdfDictionary dictObject = getInherited("Resources", PdfDictionary.class);
    if (dictObject == null) {
      Logger.logWarning("PDFPage object " + objectNumber + " has no required resources dictionary in " +
          "page hierarchy! Using empty fallback resource dictionary.");
      dictObject = new PdfDictionary();
    }
    this.resources = dictObject;
    PdfArray annots = this.pageDict.getOfTypeByKey(PdfName.ANNOTS, PdfArray.class);
    if (annots != null) {
      loadAnnotations(annots);
    }

    // Runs last and throws when no MediaBox is found on the page or any ancestor.
    parseMediaBox();
  }

  /**
   * Looks up the key in the page dictionary and then in its parents.
   */
  @Nullable
  private final <T extends PdfObject> T getInherited(@NotNull String key, @NotNull Class<T> expectedType)
      throws ParseException {
    // Stops at the first dictionary that has the key with the expected type, then climbs Parent
    // links until one is missing.
    PdfDictionary current = this.pageDict;
    while (current != null) {
      PdfObject entry = current.getOfType(key, expectedType);
      if (entry != null) {
        return (T) entry;
      }
      current = current.getOfType("Parent", PdfDictionary.class);
    }
    return null;
  }

  /**
   * Checks only the Type and reads the MediaBox; Contents, Resources and annotations are left
   * unset, so getContents and getResources return null.
   */
  PdfPage(PdfDocument document, PdfDictionary pageDict) throws ParseException {
    super();
    this.pageDict = pageDict;
    this.document = document;

    if (!this.pageDict.isType("Page") && !this.pageDict.isType("Template")) {
      PdfName type = (PdfName) this.pageDict.getObject("Type");
      throw new ParseException("PDF page object " + objectNumber + " is not of type Page or " +
          "Template, but " + type, 0);
    }
    parseMediaBox();
  }

  /**
   * Only indirect references are resolved and kept; direct entries in the array are skipped.
   */
  private final void loadAnnotations(PdfArray annotations) throws ParseException {
    for (PdfValue2 obj : annotations) {
      if (obj instanceof PdfIndirectReference) {
        PdfDictionary annotation = ((PdfIndirectReference) obj).resolveAs(document, PdfDictionary.class);
        this.annotations.add(annotation);
      }
    }
  }

  /**
   * Joins the streams of all referenced content objects, each preceded by a space.
   */
  private final void concatContents(PdfArray array) throws ParseException {
    // Each pass rebuilds the buffer as old bytes, a space, then the decoded stream. Streams "q"
    // and "Q" give " q Q", and a null stream adds only the space.
    byte[] bytes = new byte[0];
    for (int i = 0; i < array.size(); i++) {
      PdfIndirectReference indirectReference = (PdfIndirectReference) array.get(i);
      // Every element must be an indirect reference; the object is fetched by number alone.
      PdfDictionary dictionary = (PdfDictionary) this.document.getObject(indirectReference.getObjectNumber());
      byte[] stream = dictionary.getDecodedStream();
      int offset = bytes.length;
      int streamOffset = offset + 1;
      int len = stream == null ? 0 : stream.length;
      byte[] newCopy = new byte[offset + 1];
      System.arraycopy(bytes, 0, newCopy, 0, newCopy.length - 1);
      newCopy[newCopy.length - 1] = 0x20;
      bytes = new byte[offset + 1 + len];
      System.arraycopy(newCopy, 0, bytes, 0, streamOffset);
      if (stream != null) {
        System.arraycopy(stream, 0, bytes, offset + 1, len);
      }
    }
    this.contentStream = new PdfDictionary(this.document, bytes, false);
  }

  public byte[] getContentBytes() throws ParseException {
    if (this.contentStream == null) {
      return null;
    }
    return this.contentStream.getDecodedStream();
  }

  public int getRotation() {
    try {
      // Inherited like the boxes; a missing entry or a read error gives 0.
      PdfInteger rotInt = getInherited("Rotate", PdfInteger.class);
      if (rotInt == null) {
        return 0;
      }
      return rotInt.intValue();
    } catch (ParseException ex) {
      Logger.logStackTraceWithMessage(ex, "Cannot access/read rotation of pdf page.");
      return 0;
    }
  }

  public FloatSize getSize() {
    PdfRectangle box = getCropBox();
    if (box == null) {
      return new FloatSize(0, 0);
    }
    // Rotate 270 or -90 gives 90 here and swaps width and height; 180 gives 0 and keeps them.
    if (Math.abs(getRotation()) % 180 == 90) {
      return new FloatSize(box.height, box.width);
    }
    return new FloatSize(box.width, box.height);
  }

  public float getCropWidth() {
    return getCropBox().width;
  }

  public float getWidth() {
    PdfRectangle box = getCropBox();
    if (box != null) {
      if (Math.abs(getRotation()) % 180 == 90) {
        return box.height;
      }
      return box.width;
    }
    return 0;
  }

  public float getCropHeight() {
    return getCropBox().height;
  }

  public float getHeight() {
    PdfRectangle box = getCropBox();
    if (box != null) {
      if (Math.abs(getRotation()) % 180 == 90) {
        return box.width;
      }
      return box.height;
    }
    return 0;
  }

  public float getOriginX() {
    PdfRectangle box = getCropBox();
    if (box != null) {
      if (Math.abs(getRotation()) % 180 == 90) {
        return box.lly;
      }
      return box.llx;
    }
    return 0;
  }

  public float getOriginY() {
    PdfRectangle box = getCropBox();
    if (box != null) {
      if (Math.abs(getRotation()) % 180 == 90) {
        return box.llx;
      }
      return box.lly;
    }
    return 0;
  }

  public float getMediaBoxY() {
    return getMediaBox().lly;
  }

  public PdfRectangle getMediaBox() {
    if (this.mediaBox == null) {
      try {
        parseMediaBox();
      } catch (ParseException ex) {
        Logger.logStackTrace(ex);
      }
    }

    return this.mediaBox;
  }

  /**
   * The origin stays; only width and height swap for quarter turns.
   */
  public PdfRectangle getRotatedMediaBox() {
    PdfRectangle mb = getMediaBox();
    if (Math.abs(getRotation()) % 180 == 90) {
      float height = mb.height;
      float width = mb.width;
      return new PdfRectangle(mb.llx, mb.lly, height, width);
    }
    return mb;
  }

  public float getCropX() {
    return getCropBox().llx;
  }

  public float getCropY() {
    return getCropBox().lly;
  }

  public PdfRectangle getCropBox() {
    if (this.cropBox == null) {
      try {
        parseCropBox();
      } catch (ParseException ex) {
        Logger.logStackTrace(ex);
      }
    }

    return this.cropBox;
  }

  /**
   * Returns true at the first annotation with subtype FileAttachment, Sound or Movie, or one with
   * an AA entry; otherwise false.
   */
  public boolean hasActions() {
    boolean hasMacroAction = false;
    Iterator iterator = getAnnotations().iterator();
    while (iterator.hasNext() && !hasMacroAction) {
      PdfDictionary annotation = (PdfDictionary) iterator.next();
      if (annotation.getObject("Type") != null &&
          ((PdfName) annotation.getObject("Type")).getName().equals("Action")) {

      }
      String subtype = ((PdfName) annotation.getObject("Subtype")).getName();
      if (subtype.equals("FileAttachment") || subtype.equals("Sound") || subtype.equals("Movie")) {
        return true;
      }
      PdfValue2 popup = annotation.getObject("A");
      if (popup != null && popup instanceof PdfDictionary) {

      }
      if (annotation.getObject("AA") != null) {
        return true;
      }
    }
    return hasMacroAction;
  }

  public List<PdfDictionary> getAnnotations() {
    return this.annotations;
  }

  public boolean hasAnnotations() {
    return !this.annotations.isEmpty();
  }

  public PdfDictionary getCatalog() throws ParseException {
    return this.document.getRootCatalog();
  }

  private final void parseMediaBox() throws ParseException {
    PdfArray box = getInherited("MediaBox", PdfArray.class);
    if (box == null) {
      throw new ParseException("PDFPage object " + this.objectNumber + "  does not contain " +
          "required MediaBox", -1);
    }
    this.mediaBox = PdfRectangle.fromArray(box);
  }

  /**
   * Without a CropBox the cached media box object itself is used.
   */
  private final void parseCropBox() throws ParseException {
    PdfArray box = getInherited("CropBox", PdfArray.class);
    if (box == null) {
      this.cropBox = getMediaBox();
    } else {
      this.cropBox = PdfRectangle.fromArray(box);
    }
  }

  public PdfObject resolve(PdfValue2 value) throws ParseException {
    return this.document.resolveObject(value);
  }

  /**
   * Taken from the page dictionary, so it fails once release has cleared it.
   */
  @Override
  public int getObjectNumber() {
    return this.pageDict.getObjectNumber();
  }

  public PdfDictionary getContents() {
    return this.contentStream;
  }

  public PdfDictionary getResources() {
    return this.resources;
  }

  public PdfDictionary getPageDict() {
    return this.pageDict;
  }

  @Override
  public PdfValue2 copy() {
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }

  @Override
  public boolean matches(String key) {
    return false;
  }

  /**
   * After this, getters that reach the document or dictionaries no longer work; the annotation
   * list is replaced by CollectionUtils.copyList's result.
   */
  final void release() {
    this.document = null;
    this.pageDict = null;
    this.pieceInfo = null;
    this.contentStream = null;
    this.resources = null;
    this.annotations = CollectionUtils.copyList(this.annotations);
  }
}
