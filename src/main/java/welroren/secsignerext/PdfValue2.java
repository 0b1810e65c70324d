package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

/**
 * Information about a PDF value
 *
 */
public abstract class PdfValue2 {

  /**
   * The object number in the PDF file or zero if object was not explicitly defined in the PDF
   */
  protected int objectNumber;

  /**
   * The generation number in the PDF file or zero if object was not explicitly defined in the PDF
   */
  protected int generation;

  /**
   * Searches deeply through an <code>PDFObject</code>, <code>PDFDictionary</code> or <code>PDFArray</code> to check,
   * if an object with the object and generation number of this object is included.
   *
   * @param document PDF document to support searching and lookup objects
   * @param container The <code>PDFObject</code>, <code>PDFDictionary</code> or <code>PDFArray</code>to check
   * @return <code>true</code> if a PDF reference or a PDF object with the needed object number were found, otherwise
   *         <code>false</code>.
   */
  public boolean containsReferenceOrObject(PdfDocument document, PdfValue2 container) {
    // Objects not defined in the file all report 0 and 0, so any two of them match here.
    if (container.getObjectNumber() == this.getObjectNumber() &&
      container.getGeneration() == this.getGeneration()) {
      return true;
    }

    if (container instanceof PdfArray) {
      final PdfArray array = (PdfArray) container;
      // Array elements are compared as they are; references inside arrays are not resolved.
      for (int i = 0; i < array.size(); i++) {
        if (this.containsReferenceOrObject(document, array.get(i))) {
          return true;
        }
      }
    } else if (container instanceof PdfDictionary) {
      final PdfDictionary dictionary = (PdfDictionary) container;
      final Set<? extends Map.Entry<?, ?>> entrySet = dictionary.getNamedEntries().entrySet();

      for (Map.Entry<?, ?> entry : entrySet) {
        // Assumes every dictionary value is a PdfValue2; any other value throws
        // ClassCastException.
        PdfValue2 entryObject = (PdfValue2) entry.getValue();
        if (entryObject instanceof PdfIndirectReference) {
          try {
            PdfObject entryReferenceObject = ((PdfIndirectReference)entryObject).resolve(document);
            // A reference is followed only when it points at an array; otherwise the reference
            // itself is compared by its numbers. A parse error is logged and the reference is used
            // unresolved.
            if (entryReferenceObject instanceof PdfArray) {
              entryObject = entryReferenceObject;
            }
          } catch (ParseException ex) {
            Logger.logSevere("Cannot parse in searchForReferenceOrObject: " + ex.getMessage());
            // falls through
          }
        }

        if (this.containsReferenceOrObject(document, entryObject)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Gets the object number of this PDF object represented in the PDF file.
   *
   * @return Object number or 0 if undefined
   */
  public int getObjectNumber() {
    return this.objectNumber;
  }


  /**
   * Gets the object generation number of this PDF object represented in the PDF file.
   *
   * @return Generation number (maybe 0)
   */
  public int getGeneration() {
    return this.generation;
  }

  public PdfIndirectReference toReference() {
    // Copies this object's number and generation; for an object not defined in the file both are
    // 0.
    return new PdfIndirectReference(this.getObjectNumber(), this.getGeneration());
  }

  public abstract PdfValue2 copy();

  @Override
  public abstract boolean equals(Object object);

  public abstract boolean matches(String name);

  public static String toPdfString(PdfValue2 value) {
    return PdfFormatter.format(value);
  }

  /**
   * Releases a single object.
   * Supports the following types:
   *
   * <ul>
   *   <li>{@link PdfDictionary}</li>
   *   <li>{@link PdfArray}</li>
   *   <li>{@link PdfPage}</li>
   * </ul>
   *
   * For any other type, this calls no methods on the object.
   *
   * @param object The object to release, can be null.
   */
  static void releaseObject(PdfValue2 object) {
    if (object == null) {
      // Exact class checks: subclasses of these types are not released.
      return;
    } else if (object.getClass() == PdfDictionary.class) {
      ((PdfDictionary)object).dispose();
    } else if (object.getClass() == PdfArray.class) {
      ((PdfArray)object).clear();
    } else if (object.getClass() == PdfPage.class) {
      ((PdfPage)object).release();
    }
  }

  /**
   * Bulk-releases one or more objects.
   *
   * @param objects See {@link #releaseObject(PdfValue2)}.
   */
  static void releaseAll(Iterable<? extends PdfValue2> objects) {
    // releaseObject skips null elements; a null iterable throws.
    for (PdfValue2 object: objects) {
      releaseObject(object);
    }
  }
}
