package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * A MIME part read from a byte stream: headers first, then the body, with the subclass chosen from
 * the Content-Type that was found.
 */
public class MimePart2 extends MimePart {
  private static final long serialVersionUID = 20210719001L;

  /**
   * Builds a leaf part from content that is already decoded. Encoding codes 0, 1 and 14 get the
   * charset utf-8, and other codes leave it unset. A null filename is not applied.
   */
  public MimePart2(MimePart parent, int mimeTypeCode, byte [] decodedContent, int encoding,
      String filename) {
    super(parent);

    setMimeTypeCode(mimeTypeCode);
    setEncodingCode(encoding);
    if (null != filename)
      setName(filename);
    setDecodedContent(decodedContent);

    if ((0 == encoding) ||
        (1 == encoding) ||
        (14 == encoding)) {
      setCharset("utf-8");
    }

    return;
  }// End of MimePart2(MimePart, int, byte[], int, String)


  /**
   * Constructor for a leaf <code>MimePart2</code>, which should normally
   * call {@link #parseBody} to set the actual body in a subsequent step.
   */
  protected MimePart2(MimePart parent) {
    super(parent);
    return;
  }// End of MimePart2(MimePart)


  /**
   * Get the <code>SignerService</code> instance.
   *
   * @return               the <code>SignerService</code> instance
   */
  public static SignerService getFactory() {
    // The result can be null. parseStream checks for this before using the store.
    return DocumentStorageService.getInstance().getStore();
  }// End of getFactory()


  /**
   * Read the bytes of this MIME part's body until EOF and store them as
   * the encoded content.
   *
   * @param in             the stream which contains the contents of the
   *                       MIME body part
   * @param requestContext the request from which the input stream originated
   *
   * @throws               IOException if the body could not be read
   */
  public void parseBody(BufferedInputStream in, IncomingHttpRequest requestContext) throws IOException {
    // Reads until EOF, so the stream must end where this part ends. Inside a multipart, the closed
    // pipe supplies that EOF at the boundary.
    setEncodedContent(StreamCopier.readAll(in));
    return;
  }// End of parseBody(BufferedInputStream, IncomingHttpRequest)


  /**
   * Parse the mail message contained in the given byte array.
   *
   * @param parent         the <code>MimePart</code> parent object, may be
   *                       <code>null</code>
   * @param receivedMime   the mail message to parse
   *
   * @return               the parsed mail message contents
   *
   * @throws               IOException if the parsing of the message
   *                       information failed
   *
   * @see #parseStream
   */
  public static MimePart2 parseBytes(MimePart parent, byte [] receivedMime) throws IOException {
    // No request context is passed, so parseStream never takes its signing branch from here.
    return parseStream(parent, new BufferedInputStream(new ByteArrayInputStream(receivedMime)), null, null);
  }// End of parseBytes(MimePart, byte[])


  /**
   * Parse the headers and the body of a MIME part from the given stream.
   * Multipart bodies are parsed into a <code>MultipartPart</code> whose
   * sub body parts hold the contained parts.
   *
   * @param parent         the <code>MimePart</code> parent object, may be
   *                       <code>null</code>
   * @param in             the <code>BufferedInputStream</code> which
   *                       contains the MIME part to parse
   * @param firstLine      the header line to parse instead of reading the
   *                       headers from the <code>in</code> stream,
   *                       <code>null</code> otherwise
   * @param requestContext the request from which the input stream originated
   *
   * @return               the new <code>MimePart2</code> after parsing
   *
   * @throws               IOException if the MIME part is corrupt
   *
   * @see #parseHeader
   * @see #parseBody
   */
  public static MimePart2 parseStream(MimePart parent, BufferedInputStream in,
      String firstLine, IncomingHttpRequest requestContext) throws IOException {
    MimePart2 out;
    String line;
    MimeHeaders headers = new MimeHeaders();

    // With firstLine given, only that line is parsed as the header block, and the body starts at
    // the current stream position.
    if (null == firstLine) {
      // The line read ahead while collecting folded header lines
      String nextLine = null;

      // line holds one logical header. nextLine carries the line read ahead into the next pass,
      // because a header is complete only once a line that does not continue it has been read.
      for (boolean first = true; ; ) {

        if (null != nextLine)
          line = nextLine;
        else {
          line = HttpMessage.readLine(in, true, false);

          // EOF before the empty line that ends the header block is an error.
          if (null == line) {
            throw new IOException("EOF in MIME header");
          }
        }

        // Skip all empty lines before the actual first line
        while (first && line.matches("\\r\\n|\\n")) {
          line = HttpMessage.readLine(in, true, false);
          if (null == line) {
            throw new IOException("EOF in MIME header");
          }
        }

        // An empty line after the headers ends the header block
        if (line.matches("\\r\\n|\\n")) {
          // Once a header has been seen, an empty line ends the block.
          if (!first) {
            int noNewlines, newline1, newline2;

            // Counts this empty line plus any that follow directly. reset() puts the stream back,
            // so the counted lines still reach the body. Example: three CRLF lines after the
            // headers give extraNewlines = 3.
            noNewlines = 1;
            in.mark(2);
            newline1 = in.read();
            newline2 = in.read();

            while ((newline1 == '\r' && newline2 == '\n') || (newline1 == '\n')) {
              noNewlines++;

              if (newline1 == '\n') {
                newline1 = newline2;
                newline2 = in.read();
              } else {
                newline1 = in.read();
                newline2 = in.read();
              }
            }

            in.reset();
            headers.extraNewlines = noNewlines;

            break;
          }
        }

        first = false;

        // Append folded continuation lines to the current header
        while (true) {
          // Lines that start with a space or tab are folded continuations and are appended to the
          // current header. unfoldHeader joins them later.
          nextLine = HttpMessage.readLine(in, true, false);
          if (null == nextLine) {
            throw new IOException("EOF in MIME header");
          }
          if (!nextLine.startsWith(" ") && !nextLine.startsWith("\t")) {
            // A header is parsed only once it is complete. The line read ahead becomes the next
            // header.
            parseHeader(line, headers, null != parent);
            break;
          }
          line = line + nextLine;
        }
      }// End of for()
    }
    else {
      parseHeader(firstLine, headers, null != parent);
    }

    // Without a Content-Type the part is a plain leaf, and its content type stays unset.
    if (null == headers.mimeType) {
      out = new MimePart2(parent);
    } else {
      // A multipart type without a boundary parameter is treated as a leaf. substring(10) drops
      // "multipart/", so "multipart/mixed" gives "mixed".
      if (headers.mimeType.startsWith("multipart/") && (null != headers.boundary)) {
        String subtype = headers.mimeType.substring(10);
        out = new MultipartPart(parent, subtype, headers.boundary, headers.boundaryQuoted,
          headers.extraNewlines);
      }
      else if ((null != headers.filename) && (null != getFactory()) && null != requestContext
          && requestContext.matchesPath(new String [] {"/rest/signatureportal/", "/rest/portal/"})) {
        out = getFactory().sign(parent, requestContext);
      }
      else {
        out = new MimePart2(parent);
      }// End of else
      out.setContentType(headers.mimeType);
    }// End of else

    if (null != headers.smimeType)
      out.setSmimeType(headers.smimeType);
    if (null != headers.charset)
      out.setCharset(headers.charset);
    // Set even when no Content-Transfer-Encoding header was present.
    out.setTransferEncoding(headers.transferEncoding);
    if (null != headers.name)
      out.setName(headers.name);
    if (null != headers.filename) {
      out.setFilename(headers.filename);
    }

    // Header values are applied before the body is parsed, so a subclass's parseBody sees the
    // part's settings.
    out.parseBody(in, requestContext);

    // Adds the CRLF that ends the header block. ISO-8859-1 turns each char back into the one byte
    // it was read from.
    headers.headerBytes.append("\r\n");
    out.setHeaderBytes(headers.headerBytes.toString().getBytes(StandardCharsets.ISO_8859_1));
    out.setHeaderLines(headers.headerLines);
    out.setContentId(headers.contentId);
    out.setSubject(headers.subject, false);
    out.setToAddress(headers.toHeader);
    out.setCcAddress(headers.ccHeader);

    return out;
  }// End of parseStream(MimePart, BufferedInputStream, String, IncomingHttpRequest)


  /**
   * Parse one MIME header line. Take the values of the interesting headers
   * and store them into the given <code>MimeHeaders</code> structure. Add
   * the plain given header to the header bytes of the
   * <code>MimeHeaders</code> structure if it is a content header or there
   * is a parent, to its headerLines otherwise.
   *
   * @param headerLine the header to parse
   * @param headers    the <code>MimeHeaders</code> structure in which the
   *                   results of the header parsing should be stored
   * @param hasParent  <code>true</code>, if this MimePart2 already has a
   *                   parent, <code>false</code> otherwise
   *
   * @throws           IOException if some header line information is
   *                   missing
   *
   * @see #unfoldHeader
   */
  public static void parseHeader(String headerLine, MimeHeaders headers,
      boolean hasParent) throws IOException {
    String headerType;

    // Unfold the header:
    headerLine = unfoldHeader(headerLine);

    // Tokenizes the unfolded line char by char as ISO-8859-1, so every value up to 255 is one
    // token character. resetSyntax clears the defaults, so numbers are not parsed. Later calls
    // override earlier ones: CR, LF and tab end up as single-char ordinary tokens, not whitespace.
    StreamTokenizer stok = new StreamTokenizer(new InputStreamReader(
        new ByteArrayInputStream(headerLine.getBytes(StandardCharsets.ISO_8859_1)),
        StandardCharsets.ISO_8859_1));
    stok.eolIsSignificant(true);
    stok.resetSyntax();
    stok.lowerCaseMode(false);
    stok.wordChars((int) '\n', (int) '\n');
    stok.wordChars((int) '\r', (int) '\r');
    stok.wordChars((int) ' ', 255);
    stok.quoteChar((int) '"');
    // Space, ':', ';' and '=' separate tokens, so "Content-Type: text/plain; charset=utf-8" yields
    // "Content-Type", "text/plain", "charset", "utf-8". A double-quoted value comes back whole
    // with ttype '"'.
    stok.whitespaceChars(0, (int) ' ');
    stok.whitespaceChars((int) ':', (int) ';');
    stok.whitespaceChars((int) '=', (int) '=');
    stok.ordinaryChar((int) '\r');
    stok.ordinaryChar((int) '\n');
    stok.ordinaryChar((int) '\t');

    // A line holding only separators has no header name and is rejected.
    stok.nextToken();
    if (stok.ttype == StreamTokenizer.TT_EOF)
      throw new IOException("No header type: " + headerLine);

    skipLineBreaks(stok);
    if (stok.ttype == StreamTokenizer.TT_EOF)
      throw new IOException("No header type: " + headerLine);
    headerType = stok.sval.toLowerCase();

    // Content-* headers, and every header of a nested part, go into headerBytes. All other
    // top-level headers go into headerLines.
    if (headerType.startsWith("content-") || hasParent)
      headers.headerBytes.append(headerLine);
    else
      headers.headerLines.add(headerLine);

    if (headerType.startsWith("content-type")) {
      stok.nextToken();
      if (stok.ttype == StreamTokenizer.TT_EOF)
        throw new IOException("No MIME type: " + headerLine);
      // A second Content-Type in the same header block is rejected.
      if (null != headers.mimeType)
        throw new IOException("Two contentTypes");
      headers.mimeType = stok.sval.toLowerCase();
      // Unknown parameter names are passed over one token at a time.
      while (true) {
        stok.nextToken();
        if (stok.ttype == StreamTokenizer.TT_EOF)
          break;
        skipLineBreaks(stok);
        if (stok.ttype == StreamTokenizer.TT_EOF)
          break;
        switch (stok.sval.toLowerCase()) {
        case "charset":
          stok.nextToken();
          headers.charset = stok.sval;
          break;
        case "smime-type":
          stok.nextToken();
          headers.smimeType = stok.sval;
          break;
        case "boundary":
          stok.nextToken();
          headers.boundary = stok.sval;
          // Whether the value was quoted is kept, so getFullBytes can write it back the same way.
          headers.boundaryQuoted = stok.ttype == '"';
          break;
        case "filename":
          stok.nextToken();
          headers.filename = stok.sval;
          break;
        case "name":
          stok.nextToken();
          headers.name = stok.sval;
          break;
        }// End of switch()
      }// End of while(true)
    }
    else if (headerType.startsWith("content-disposition")) {
      String disposition;

      // The disposition type itself is read and ignored. A header with no type returns without
      // error.
      stok.nextToken();
      if (stok.ttype == StreamTokenizer.TT_EOF)
        return;
      while (true) {
        stok.nextToken();
        if (stok.ttype == StreamTokenizer.TT_EOF)
          break;
        skipLineBreaks(stok);
        if (stok.ttype == StreamTokenizer.TT_EOF)
          break;
        disposition = stok.sval.toLowerCase();
        if ("filename".equals(disposition)) {
          stok.nextToken();
          headers.filename = stok.sval;

          try {
            // The tokenizer made one char per byte. Reading those bytes as UTF-8 recovers names
            // sent as raw UTF-8: the bytes C3 BC arrive as "Ã¼" and become "ü".
            headers.filename = new String(stok.sval.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
          }
          catch (RuntimeException e) {
            Logger.logError("Could not change the decoding of the attached MIME file name from ISO-8859-1 to UTF-8. Special characters in the filename in \"" + headers.filename + "\" may be wrong.");
            Logger.logStackTrace(e);
          }// End of RuntimeException

          // After processing, normalize:
          headers.filename = Normalizer.normalize(headers.filename, Normalizer.Form.NFC);
        }// End of if ("filename"...)
        else if ("name".equals(disposition)) {
          stok.nextToken();
          headers.name = stok.sval;
        }
      }// End of while(true)
    }// End of if (Content-Disposition...)
    else if (headerType.startsWith("content-transfer-encoding")) {
      stok.nextToken();
      if (stok.ttype == StreamTokenizer.TT_EOF)
        throw new IOException("No transfer enc: " + headerLine);
      skipLineBreaks(stok);
      if (stok.ttype == StreamTokenizer.TT_EOF)
        throw new IOException("No transfer enc: " + headerLine);
      headers.transferEncoding = stok.sval;
    }
    else if (headerType.startsWith("content-id")) {
      stok.nextToken();
      if (stok.ttype == StreamTokenizer.TT_EOF)
        throw new IOException("No Content-ID: " + headerLine);
      skipLineBreaks(stok);
      if (stok.ttype == StreamTokenizer.TT_EOF)
        throw new IOException("No Content-ID: " + headerLine);
      headers.contentId = stok.sval;
    }
    else if (headerType.startsWith("subject")) {
      // Take the given subject:
      headers.subject = Sanitizer.sanitize(headerLine.substring(8).trim());
    }
    else if ("to".equals(headerType)) {
      // substring(3) drops "To:".
      headers.toHeader = headerLine.substring(3).trim();
    }
    else if ("cc".equals(headerType)) {
      // substring(3) drops "Cc:".
      headers.ccHeader = headerLine.substring(3).trim();
    }

    return;
  }// End of parseHeader(String, MimeHeaders, boolean)


  /**
   * Skip all Carriage-Return, Line-Feed or Tab characters on the given
   * stream tokenizer.
   *
   * @param stok           the <code>StreamTokenizer</code> to skip the
   *                       newlines on
   *
   * @throws               IOException if the content of the stream
   *                       tokenizer <code>ttype</code> cannot be read
   *                       anymore
   */
  private static void skipLineBreaks(StreamTokenizer stok) throws IOException {
    // Stops at the first other token, including EOF.
    while ((stok.ttype == '\r') || (stok.ttype == '\n') || (stok.ttype == '\t'))
      stok.nextToken();

    return;
  }// End of skipLineBreaks(StreamTokenizer)


  /**
   * Unfold the given header line.
   *
   * @param headerLine     the header line to unfold
   *
   * @return               the unfolded header line
   */
  private static String unfoldHeader(String headerLine) {

    // Remove newlines followed by white-space to get one single line:
    return headerLine.replaceAll("\r?\n[ \t]+", " ");
  }// End of unfoldHeader(String)

}// End of class MimePart2
