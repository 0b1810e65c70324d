package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Representation of the {@code null} object in a PDF file,
 * which represents the absence of a value.
 */
public class PdfNull extends PdfObject {

  /**
   * Private constructor to prevent instantiation;
   * use {@link #INSTANCE} instead.
   */
  private PdfNull() {
    super();
  }

  /**
   * The global singleton object, which represents a PDF {@code null} object.
   */
  public static final PdfNull INSTANCE = new PdfNull();

  @Override
  public void writeTo(OutputStream out, PdfCipher encryptor) throws IOException {
    // Written unencrypted; the encryptor is not used.
    out.write("null".getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public PdfNull copy() {
    // Creates another instance besides INSTANCE. Since equals holds for any two PdfNull objects,
    // copies still compare equal to it.
    PdfNull copy = new PdfNull();
    copy.setReference(objectNumber, generation);
    return copy;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof PdfNull;
  }

  @Override
  public String toString() { return "null"; }
}
