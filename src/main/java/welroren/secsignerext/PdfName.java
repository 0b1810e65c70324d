/*
 * Models a PDF name object by keeping two forms side by side: the decoded text, used for equality,
 * hashing, prefix checks and toString, and the escaped byte form, which writeTo emits after a
 * slash. The string constructor derives the escaped bytes from the text, the byte constructor
 * derives the text from already escaped bytes, and the private constructor used by copy() carries
 * both forms over unchanged. Because equality compares only the decoded text, a name read from a
 * file equals the constant with the same text.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * PDF name object, written with a leading slash
 */
public class PdfName extends PdfObject {

  /**
   * Constants are built through the string constructor when the class loads, so their escaped
   * bytes follow the TokenType and DeviceHashCodec rules; any name built with the same text is
   * equal to them and hashes alike.
   */
  public static final PdfName ACRO_FORM = new PdfName("AcroForm");
  public static final PdfName ACTION = new PdfName("Action");
  public static final PdfName ANNOT = new PdfName("Annot");
  public static final PdfName ANNOTS = new PdfName("Annots");
  public static final PdfName AP = new PdfName("AP");
  public static final PdfName AS = new PdfName("AS");
  public static final PdfName A = new PdfName("A");
  public static final PdfName BASE_ENCODING = new PdfName("BaseEncoding");
  public static final PdfName BASE_FONT = new PdfName("BaseFont");
  public static final PdfName BITS_PER_COMPONENT = new PdfName("BitsPerComponent");
  public static final PdfName BYTE_RANGE = new PdfName("ByteRange");
  public static final PdfName BBOX = new PdfName("BBox");
  public static final PdfName CA = new PdfName("CA");
  public static final PdfName CATALOG = new PdfName("Catalog");
  public static final PdfName CCITT_FAX_DECODE = new PdfName("CCITTFaxDecode");
  public static final PdfName COLOR_SPACE = new PdfName("ColorSpace");
  public static final PdfName COLUMNS = new PdfName("Columns");
  public static final PdfName CONTACT_INFO = new PdfName("ContactInfo");
  public static final PdfName CONTENTS = new PdfName("Contents");
  public static final PdfName COUNT = new PdfName("Count");
  public static final PdfName COURIER = new PdfName("Courier");
  public static final PdfName CREATION_DATE = new PdfName("CreationDate");
  public static final PdfName CREATOR = new PdfName("Creator");
  public static final PdfName D = new PdfName("D");
  public static final PdfName DA = new PdfName("DA");
  public static final PdfName DATA = new PdfName("Data");
  public static final PdfName DCT_DECODE = new PdfName("DCTDecode");
  public static final PdfName DECODE_PARMS = new PdfName("DecodeParms");
  public static final PdfName DESCRIPTION = new PdfName("Description");
  public static final PdfName DEST_OUTPUT_PROFILE = new PdfName("DestOutputProfile");
  public static final PdfName DEVICE_CMYK = new PdfName("DeviceCMYK");
  public static final PdfName DEVICE_GRAY = new PdfName("DeviceGray");
  public static final PdfName DEVICE_RGB = new PdfName("DeviceRGB");
  public static final PdfName DIFFERENCES = new PdfName("Differences");
  public static final PdfName ENCODING = new PdfName("Encoding");
  public static final PdfName F = new PdfName("F");
  public static final PdfName FF = new PdfName("Ff");
  public static final PdfName FIELDS = new PdfName("Fields");
  public static final PdfName FILTER = new PdfName("Filter");
  public static final PdfName FLAGS = new PdfName("Flags");
  public static final PdfName FLATE_DECODE = new PdfName("FlateDecode");
  public static final PdfName FONT = new PdfName("Font");
  public static final PdfName FONT_DESCRIPTOR = new PdfName("FontDescriptor");
  public static final PdfName FORM = new PdfName("Form");
  public static final PdfName FORM_TYPE = new PdfName("FormType");
  public static final PdfName FT = new PdfName("FT");
  public static final PdfName HEIGHT = new PdfName("Height");
  public static final PdfName HELVETICA = new PdfName("Helvetica");
  public static final PdfName I = new PdfName("I");
  public static final PdfName ID = new PdfName("ID");
  public static final PdfName IMAGE = new PdfName("Image");
  public static final PdfName INFO = new PdfName("Info");
  public static final PdfName INTER_18PT_REGULAR = new PdfName("Inter18pt-Regular");
  public static final PdfName K = new PdfName("K");
  public static final PdfName KIDS = new PdfName("Kids");
  public static final PdfName LANG = new PdfName("Lang");
  public static final PdfName LAST_MODIFIED = new PdfName("LastModified");
  public static final PdfName LENGTH = new PdfName("Length");
  public static final PdfName LINK = new PdfName("Link");
  public static final PdfName LOCATION = new PdfName("Location");
  public static final PdfName M = new PdfName("M");
  public static final PdfName MATRIX = new PdfName("Matrix");
  public static final PdfName MEDIA_BOX = new PdfName("MediaBox");
  public static final PdfName METADATA = new PdfName("Metadata");
  public static final PdfName MODIFIED_BY = new PdfName("ModifiedBy");
  public static final PdfName MOD_DATE = new PdfName("ModDate");
  public static final PdfName N = new PdfName("N");
  public static final PdfName NAME = new PdfName("Name");
  public static final PdfName NDVDEA_TIMES_NEW_ROMAN_PSMT = new PdfName("NDVDEA+TimesNewRomanPSMT");
  public static final PdfName NEED_APPEARANCES = new PdfName("NeedAppearances");
  public static final PdfName NM = new PdfName("NM");
  /**
   * Names are compared case-sensitively, so OFF_UPPER and OFF, like ON_UPPER and ON, are distinct
   * and never equal.
   */
  public static final PdfName OFF_UPPER = new PdfName("OFF");
  public static final PdfName OFF = new PdfName("Off");
  public static final PdfName ON_UPPER = new PdfName("ON");
  public static final PdfName ON = new PdfName("On");
  public static final PdfName OPT = new PdfName("Opt");
  public static final PdfName OUTPUT_CONDITION_IDENTIFIER = new PdfName("OutputConditionIdentifier");
  public static final PdfName OUTPUT_INTENT = new PdfName("OutputIntent");
  public static final PdfName OUTPUT_INTENTS = new PdfName("OutputIntents");
  public static final PdfName P = new PdfName("P");
  public static final PdfName PAGE = new PdfName("Page");
  public static final PdfName PAGES = new PdfName("Pages");
  public static final PdfName PARENT = new PdfName("Parent");
  public static final PdfName PDF = new PdfName("PDF");
  public static final PdfName PIECE_INFO = new PdfName("PieceInfo");
  public static final PdfName PREV = new PdfName("Prev");
  public static final PdfName PRIVATE = new PdfName("Private");
  public static final PdfName PRODUCER = new PdfName("Producer");
  public static final PdfName REASON = new PdfName("Reason");
  public static final PdfName RECT = new PdfName("Rect");
  public static final PdfName REFERENCE = new PdfName("Reference");
  public static final PdfName RESOURCES = new PdfName("Resources");
  public static final PdfName ROOT = new PdfName("Root");
  public static final PdfName ROWS = new PdfName("Rows");
  public static final PdfName S = new PdfName("S");
  /**
   * The field name and the stored text differ; equals, matches and writeTo all go by the text
   * given here, not by the field name.
   */
  public static final PdfName SEC_COMMERCE = new PdfName("WelroRen");
  public static final PdfName SIG = new PdfName("Sig");
  public static final PdfName SIG_FLAGS = new PdfName("SigFlags");
  public static final PdfName SIZE = new PdfName("Size");
  public static final PdfName STAMP = new PdfName("Stamp");
  public static final PdfName STRUCT_TREE_ROOT = new PdfName("StructTreeRoot");
  public static final PdfName SUBTYPE = new PdfName("Subtype");
  public static final PdfName SUB_FILTER = new PdfName("SubFilter");
  public static final PdfName T = new PdfName("T");
  public static final PdfName TEMPLATE = new PdfName("Template");
  public static final PdfName TEXT = new PdfName("Text");
  public static final PdfName TRANSFORM_METHOD = new PdfName("TransformMethod");
  public static final PdfName TRANSFORM_PARAMS = new PdfName("TransformParams");
  public static final PdfName TRUE_TYPE = new PdfName("TrueType");
  public static final PdfName TU = new PdfName("TU");
  public static final PdfName TYPE = new PdfName("Type");
  public static final PdfName TYPE1 = new PdfName("Type1");
  public static final PdfName TYPE1C = new PdfName("Type1C");
  public static final PdfName URI = new PdfName("URI");
  public static final PdfName V = new PdfName("V");
  public static final PdfName WIDGET = new PdfName("Widget");
  public static final PdfName WIDTH = new PdfName("Width");
  public static final PdfName WIN_ANSI_ENCODING = new PdfName("WinAnsiEncoding");
  public static final PdfName XML = new PdfName("XML");
  public static final PdfName XOBJECT = new PdfName("XObject");
  public static final PdfName XREF = new PdfName("XRef");

  /**
   * Decoded name without the leading slash
   */
  @NotNull
  private final String name;

  /**
   * The encoded bytes of this PDF name object, with #xx hex codes
   */
  private final byte[] encoded;

  /**
   * Creates a new PDF name instance by given name without the leading slash
   *
   * @param name
   *          Name without the leading slash
   */
  public PdfName(@NotNull String name) {
    // The null check runs first, so a null name fails with this message before any field is set.
    Objects.requireNonNull(name, "Name for PDF name instance must not be null");
    this.name = name;
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    try {
      // getBytes() with no argument uses the platform default charset, so the escaped form of
      // non-ASCII text depends on that setting, whereas the byte constructor always reads its
      // bytes as UTF-8.
      byte[] bin = name.getBytes();
      for (byte b: bin) {
        // Bytes that TokenType reports as regular are copied through, except that '#' is written
        // as #23 because '#' opens an escape; for example the text a#b is stored as the bytes
        // a#23b. Any other byte becomes '#' followed by the hex text from DeviceHashCodec.
        if (TokenType.isRegularChar(b)) {
          if (b == '#') {
            ba.write("#23".getBytes());
          } else {
            ba.write(b);
          }
        } else {
          ba.write("#".getBytes());
          ba.write(DeviceHashCodec.toHex(b).getBytes());
        }
      }
    } catch (IOException e) {
      // Should never appear
    }
    // The escaped bytes are computed once here and reused by every writeTo call.
    encoded = ba.toByteArray();
  }

  /**
   * Create a name instance by already encoded byte array, decoding its #xx hex codes
   *
   * @param chars byte array
   */
  public PdfName(byte[] chars) {
    Objects.requireNonNull(chars, "byte array must not be null to construct a PDFName");
    // The given array itself becomes the encoded form, without a copy, so writeTo emits exactly
    // these bytes and later changes to the caller's array show up there too.
    encoded = chars;
    final StringBuilder sb = new StringBuilder();
    // The bytes are read as UTF-8 only to scan for escapes; each #xx then becomes one char with
    // that code, so an escaped multi-byte sequence turns into several chars rather than one
    // decoded character.
    final String name = new String(chars, StandardCharsets.UTF_8);
    final int len = name.length();
    for (int i = 0; i < len; i++) {
      // The test i + 2 < len requires both hex digits to exist; a '#' near the end, as in the text
      // ab#2, is kept literally along with what follows it.
      if (name.charAt(i) == '#' && (i + 2 < len)) {
        final String hexStr = name.substring(i + 1, i + 3);
        // When DeviceHashCodec accepts the pair, as in Hello#20World, the digits 20 parse in base
        // 16 to 32, a space, giving Hello World, and i then skips past both digits.
        if (DeviceHashCodec.isHex(hexStr)) {
          final int hex = Integer.parseInt(hexStr, 16);
          sb.append((char) hex);
          i += 2;
          continue;
        }
        // else: same as regular representation in the PDF, next sb.append()
      }
      sb.append(name.charAt(i));
    }
    this.name = sb.toString();
  }

  /**
   * Gets the name of this PDF name without representing limiter slash
   * @return name
   */
  @NotNull
  public String getName() {
    return this.name;
  }

  /**
   * Checks if this PDF name is started with a given prefix string
   *
   * @param prefix
   *          Prefix string to check
   * @return <code>true</code> if the name starts with a given prefix otherwise <code>false</code>
   */
  public boolean hasPrefix(String prefix) {
    // The prefix is tested on the decoded text without the slash, so /SigFlags has the prefix Sig.
    return getName().startsWith(prefix);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Exact class equality is required, so a subclass instance never equals a plain PdfName even
    // with the same text; the encoded bytes are not compared, so a name built from the text Hello
    // World equals one read from the bytes Hello#20World.
    if (object == null || object.getClass() != getClass()) {
      return false;
    }
    PdfName other = (PdfName) object;
    return getName().equals(other.getName());
  }

  @Override
  public int hashCode() {
    // Hashes the decoded text, matching equals, so two names with different escapes but the same
    // text get the same hash.
    return this.name.hashCode();
  }

  /*
   * The current instance must represent a name
   *
   * @param name
   *          Name to compare to
   * @return True if it matches otherwise false
   */
  @Override
  public boolean matches(String name) {
    // Compares case-sensitively against the decoded text; a null argument yields false because
    // String.equals(null) is false.
    return getName().equals(name);
  }

  /*
   * Gets a String reconstruction with leading slash
   *
   * @return This name with leading slash
   */
  @Override
  public String toString() {
    // Shows the decoded text, which can differ from what writeTo emits: the text a#b prints as
    // /a#b but is written as /a#23b.
    return '/' + getName();
  }

  /*
   * Writes a PDF Name by adding a leading word boundary (slash)
   */
  @Override
  public void writeTo(OutputStream out, PdfCipher encryptor) throws IOException {
    // The encryptor is not consulted, so a name is written identically with or without encryption;
    // the slash goes first as the name's delimiter.
    out.write(PdfTokens.SLASH);
    out.write(encoded);
  }

  /**
   * Creates a name instance from an already decoded name and its encoded bytes
   */
  private PdfName(@NotNull String name, byte[] encoded) {
    // Used only by copy() to take both forms without re-encoding or re-decoding.
    this.name = name;
    this.encoded = encoded;
  }

  @Override
  public PdfName copy() {
    // The copy shares the encoded array and keeps the decoded name as it is.
    PdfName copy = new PdfName(this.name, encoded);
    // The copy also keeps the object and generation numbers of this instance.
    copy.setReference(this.objectNumber, this.generation);
    return copy;
  }

}
