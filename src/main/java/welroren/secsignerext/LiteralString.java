package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Representation of a literal string in a PDF file, e.&nbsp;g. {@code (Hello World)}
 */
public class LiteralString extends PdfObject implements PdfValue {

  /**
   * Cached decoded text of this string
   */
  private String text;

  /**
   * The text encoding of the string
   */
  @NotNull
  private final StringEncoding encoding;

  /**
   * The raw byte value of the literal string
   */
  protected byte[] bytes;

  /*
   * The cipher to decrypt the literal string (optional)
   */
  private PdfCipher decryptor;

  /*
   * Wraps a string in parentheses and escapes the brackets and backslashes inside it with a backslash
   *
   * @param s
   *          String to escape
   * @return Escaped string
   */
  public static String escapeLiteral(String s) {
    // Only '(', ')' and backslashes get a backslash, so a(b) becomes (a\(b\)). Other characters
    // are copied unchanged.
    StringBuilder sb = new StringBuilder();
    sb.append('(');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(' || c == ')' || c == '\\') {
        sb.append('\\');
      }
      sb.append(c);
    }
    sb.append(')');
    return sb.toString();
  }

  /*
   * Creates a new PDFLiteralString by reading a PDF literal string from a stream
   *
   * @param in
   *          Inputstream
   * @param decryptor
   *          Decryptor of the input data string (optional)
   * @param closeBracket
   *          Indicates if reading stops at the first unescaped closing bracket
   * @throws ParseException
   *           Thrown if the literal string could not be read
   */
  public LiteralString(InputStream in, PdfCipher decryptor, boolean closeBracket) throws ParseException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The caller has already consumed the opening '(', so the nesting count starts at 1.
    int parens = 1;
    boolean backslash = false;
    loop: while (true) {
      int c;
      try {
        c = in.read();
      } catch (IOException ex) {
        Logger.logStackTrace(ex);
        throw new ParseException("Could not read character in literal string: " + ex.getMessage(), 0);
      }
      if (c < 0) {
        throw new ParseException("Found EOF in literal string", 0);
      }
      // Only unescaped brackets change the nesting. With closeBracket set, the first unescaped ')'
      // ends reading at any depth: a(b)c) gives a(b with it and a(b)c without it.
      if (!backslash) {
        if (c == '(') {
          parens++;
        } else if (c == ')') {
          if (closeBracket) {
            break;
          }
          parens--;
        }
      }
      // The ')' that balances the string ends the loop and is not stored.
      if (parens == 0) {
        break;
      }
      if (backslash) {
        if (c == 'r') {
          baos.write('\r');
        } else if (c == 'n') {
          baos.write('\n');
        } else if (c == 'f') {
          baos.write('\f');
        } else if (c == 't') {
          baos.write('\t');
        } else if (c == 'b') {
          baos.write('\b');
        } else if (c >= '0' && c <= '7') {
          try {
            StringBuilder oct = new StringBuilder(3);
            oct.append((char) c);
            for (int i = 0; i < 2; i++) {
              c = in.read();
              if (c >= '0' && c <= '7') {
                oct.append((char) c);
              } else {
                int octval = Integer.parseInt(oct.toString(), 8);
                if (octval > 255) {
                  octval -= 256;
                }
                baos.write((byte) octval);
                oct = null;
                // The character that ends a short octal run is content, except a backslash or the
                // ')' that ends the string. A bracket updates the nesting below like an unescaped one.
                if (c != '\\' && (c != ')' || (parens > 1 && !closeBracket))) {
                  baos.write(c);
                }
                break;
              }
            }
            // Still set only when three digits were read with no terminating character.
            if (oct != null) {
              int octval = Integer.parseInt(oct.toString(), 8);
              if (octval > 255) {
                octval -= 256;
              }
              baos.write((byte) octval);
            }
            if (c == '(') {
              parens++;
            } else if (c == ')') {
              if (closeBracket) {
                break loop;
              }
              parens--;
            }
            if (parens == 0) {
              break;
            }
            // A backslash that ends a short octal run starts the next escape, which stays pending.
            if (c == '\\') {
              continue;
            }
          } catch (IOException ex) {
            Logger.logStackTrace(ex);
            throw new ParseException("Could not read character for octal string in literal string", 0);
          }
        } else {
          baos.write(c);
        }
      } else if (c != '\\') {
        baos.write(c);
      }
      // A backslash that follows an escaping backslash is literal content, so \\ leaves no escape
      // pending.
      backslash = (c == '\\') && !backslash;
    }
    // Stored as read, possibly encrypted; decryption waits for toBytes.
    this.bytes = baos.toByteArray();
    this.decryptor = decryptor;
    this.encoding = StringEncoding.TEXT;
  }

  /*
   * Creates a new PDF string literal by a string
   *
   * @param text
   *          String to insert in PDF directly
   * @param encoding
   *          The way how the text is encoded
   */
  public LiteralString(@NotNull String text, @NotNull StringEncoding encoding) {
    Objects.requireNonNull(encoding, "String type can not be null to construct PDFLiteralString");
    Objects.requireNonNull(text, "String value can not be null to construct PDFLiteralString");
    this.encoding = encoding;
    this.text = text;
    // Text and bytes are both set here, so asString never decodes.
    this.bytes = encoding.encode(text);
  }

  /*
   * Creates a new PDF string literal by a string with standard encoding
   *
   * @param text
   *          String to insert in PDF directly
   */
  public LiteralString(@NotNull String text) {
    this(text, StringEncoding.TEXT);
  }

  /*
   * Creates a new PDF string literal by given byte value
   *
   * @param bytes
   *          new bytes of string
   */
  public LiteralString(byte[] bytes) {
    // Keeps the caller's array, not a copy, and has no decryptor.
    this.bytes = bytes;
    this.encoding = StringEncoding.BYTE;
  }

  /*
   * Gets the decoded string version of this PDF literal string content
   *
   * @return text version, or an empty string if the bytes could not be decrypted
   */
  @Override @NotNull
  public String asString() {
    // The decoded text is cached. A failed decryption caches an empty text, so later calls return
    // it without retrying.
    if (this.text != null) {
      return this.text;
    } else {
      try {
        this.text = encoding.decode(this.toBytes());
      } catch (PdfParseException e) {
        Logger.logStackTrace(e);
        this.text = "";
      }
      return this.text;
    }
  }

  /*
   * Gets the internal bytes of this PDF literal string, decrypted if a decryptor is set
   *
   * @return bytes of the internal PDF string
   */
  @Override
  public byte[] toBytes() throws PdfParseException {
    if (decryptor == null) {
      return bytes;
    } else {
      try {
        // The result is not cached: every call decrypts again with this object's number and
        // generation.
        return decryptor.decrypt(bytes, getObjectNumber(), getGeneration(), true);
      } catch (Exception e) {
        throw new PdfParseException("Cannot decrypt value of LiteralString", e);
      }
    }
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Exact class match: a subclass instance never equals a LiteralString.
    if (!(object != null && object.getClass() == this.getClass())) {
      return false;
    }

    // Check byte equality. If false, also compare the decoded strings if this string has a decryptor.
    LiteralString pdfObject = (LiteralString) object;
    boolean equal = Arrays.equals(this.bytes, pdfObject.bytes);
    // Decoded texts are compared as a fallback only when this object has a decryptor; the other
    // object's decryptor does not matter.
    if (!equal) {
      if (this.decryptor != null) {
        if (pdfObject.asString().equals(this.asString())) {
          equal = true;
        }
      }
    }
    return equal;
  }

  /*
   * The current instance must represent a string
   *
   * @param name
   *          Name to compare to
   * @return True if it matches otherwise false
   */
  @Override
  public boolean matches(String name) {
    return name.equals(this.asString());
  }

/*
   * Writes a string as an literal string object.
   *
   * The stored byte values are escaped and written out inside parentheses.
   *
   * If an encryptor is given, the byte array is encrypted before it is escaped.
   */
  @Override
  public void writeTo(OutputStream out, PdfCipher encryptor) throws IOException {
    out.write(PdfTokens.OPEN_PAREN);

    try {
      // Bytes are decrypted first, then encrypted for output with this object's number and
      // generation, then escaped inside the brackets.
      byte[] barr = this.toBytes();
      if (encryptor == null) {
        out.write(PdfCipher.escapeLiteralBytes(barr, true));
      } else {
        try {
          barr = encryptor.encrypt(barr, getObjectNumber(), getGeneration(), true);
          out.write(PdfCipher.escapeLiteralBytes(barr, true));
        } catch (ParseException | PdfParseException e) {
          throw new PdfIOException(
              "Cannot encrypt value of literal string " + "'" + this.getObjectNumber(), e);
        }
      }
    } catch (PdfParseException e) {
      throw new PdfIOException
          ("Error during encoding of literal string!" , e);
    }
    out.write(PdfTokens.CLOSE_PAREN);
  }

  /*
   * Gets the decoded string inside parentheses.
   *
   * @return decoded string in parentheses
   */
  @Override
  public String toString() {
    // The decoded text is not escaped, so the result can differ from escapeLiteral.
    return '(' + asString() + ')';
  }

  @Override
  public LiteralString copy() {
    // The copy gets its own array and keeps the object number, generation, decryptor and cached
    // text. Its encoding is BYTE, as set by that constructor.
    byte[] clone = new byte[bytes.length];
    System.arraycopy(bytes, 0, clone, 0, clone.length);
    LiteralString copy = new LiteralString(clone);
    copy.objectNumber = this.objectNumber;
    copy.generation = this.generation;
    copy.decryptor = this.decryptor;
    copy.text = this.text;
    return copy;
  }


}
