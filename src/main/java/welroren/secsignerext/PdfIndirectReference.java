/*
 * Represents a PDF indirect reference such as 12 0 R, keeping the target's object and generation
 * numbers in its own fields. The overridden getters return those target numbers, toReference
 * returns the instance itself, and writing or printing emits them as number, generation, R.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfIndirectReference extends PdfObject {

  /**
   * Number of the referenced object, separate from the inherited object number that belongs to
   * this reference value itself.
   */
  private int objectNumber2;
  private int generation2;

  public PdfIndirectReference(PdfIndirectObject iobject) {
    this(iobject.getObjectNumber(), iobject.getGeneration());
  }

  public PdfIndirectReference(int objectNumber) {
    this(objectNumber, 0);
  }

  public PdfIndirectReference(int objectNumber, int generation) {
    this.objectNumber2 = objectNumber;
    this.generation2 = generation;
  }

  /**
   * Looks up the target by object number alone; the stored generation plays no part in the lookup.
   */
  public PdfObject resolve(PdfDocument document) throws ParseException {
    return document.getObject(this.objectNumber2);
  }

  /**
   * Resolves typed reference.
   *
   * @param document See {@link PdfDocument}.
   * @param tClass Subclass of {@link PdfObject}.
   * @param <T> Expected type of the referenced object.
   *
   * @return The referenced object;
   * null if it is not of the given type.
   *
   * @throws ParseException if the referenced object cannot be read.
   */
  @Nullable
  final <T extends PdfObject> T resolveAs(PdfDocument document, @NotNull Class<T> tClass)
      throws ParseException {
    // A missing target and a target of another type both yield null, since isInstance is false for
    // null.
    final PdfObject resolved = document.getObject(this.objectNumber2);
    if (tClass.isInstance(resolved)) {
      return tClass.cast(resolved);
    }
    return null;
  }

  @Override
  public PdfIndirectReference toReference() {
    return this;
  }

  @Override
  public int getObjectNumber() {
    return objectNumber2;
  }

  public void setObjectNumber(int objectNumber) {
    this.objectNumber2 = objectNumber;
  }

  @Override
  public int getGeneration() {
    return generation2;
  }

  @Override
  public void writeTo(OutputStream out, PdfCipher encryptor) throws IOException {
    out.write(this.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    return objectNumber2 + " " + generation2 + " R";
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof PdfIndirectReference)) {
      return false;
    } else {
      // Only the target object numbers are compared, so 5 0 R equals 5 1 R.
      return ((PdfIndirectReference)object).objectNumber2 == this.objectNumber2;
    }
  }

  @Override
  public PdfIndirectReference copy() {
    PdfIndirectReference copy = new PdfIndirectReference(this.objectNumber2, this.generation2);
    // Besides the target numbers, the copy keeps the inherited object and generation numbers of
    // this reference.
    copy.setReference(this.objectNumber, this.generation);
    return copy;
  }

}
