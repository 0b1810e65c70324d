package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Multipart body whose children are separated by a boundary. Each sub part is parsed on its own
 * thread while the bytes are piped to it.
 */
public class MultipartPart extends MimePart2 {
  private String boundary;
  private boolean quoteBoundary = true;
  private String contentTypeLine;
  private static final char [] BOUNDARY_CHARS =
    "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()+_,-./?".toCharArray();
  private static Random random = null;
  private String subType;
  protected String parameters;
  private int extraNewlines;


  /**
   * Constructor for a multipart <code>MimePart2</code> with boundary.
   *
   * @param parent         the <code>MimePart</code> parent object, may be
   *                       <code>null</code>
   * @param subType        the subtype of the multipart content type
   *                       contained in this body
   * @param boundary       the boundary for this multipart <code>MimePart2</code>
   * @param quoteBoundary  <code>true</code>, if the boundary needs to be
   *                       quoted
   * @param extraNewlines  number of empty lines after the headers of this multipart body
   */
  public MultipartPart(MimePart parent, String subType, String boundary,
      boolean quoteBoundary, int extraNewlines) {
    // The chained constructor sets mime type code 8.
    this(parent, subType);

    this.boundary = boundary;
    this.quoteBoundary = quoteBoundary;
    this.extraNewlines = extraNewlines;

    return;
  }// End of MultipartPart(MimePart, String, String, boolean, int)


  /**
   * Constructor for a multipart <code>MimePart2</code> without boundary.
   *
   * @param parent         the <code>MimePart</code> parent object, may be
   *                       <code>null</code>
   * @param subType        the subtype of the multipart content type
   *                       contained in this body
   */
  public MultipartPart(MimePart parent, String subType) {
    super(parent);

    this.subType = subType;

    setMimeTypeCode(8);

    return;
  }// End of MultipartPart(MimePart, String)


  /**
   * Parse the bytes of this MIME part and process them as needed.
   *
   * @param in             the stream which conatins the contents of the
   *                       MIME body part
   * @param requestContext the request from which the input stream originated
   *
   * @throws               IOException if the sub body part could not be
   *                       decoded
   *
   * @see #parseStream
   */
  @Override
  public void parseBody(BufferedInputStream in, IncomingHttpRequest requestContext) throws IOException {
    PipedOutputStream pipeOut;
    PipedInputStream pipeIn;
    SubPartDecoder subBodyPartDecoder;
    int first, second, pipeSize = 10024;

    // A boundary is required, and only encoding code 0 is accepted.
    if (null == boundary)
      throw new IOException("No boundary in multipart");
    if (0 != getEncodingCode())
      throw new IOException("MIME multipart stream processing does not support encodings.");

    // Line breaks and tabs inside the boundary value are removed before it is matched.
    String internBoundary = boundary.replaceAll("(\\r|\\n|\\t)", "");
    // Everything before the first delimiter is discarded.
    StreamCopier.copyUntilBoundary(in, null,
        ("--" + internBoundary).getBytes(StandardCharsets.ISO_8859_1));
    // Later delimiters include the preceding CRLF, which belongs to the delimiter, not to the
    // part's content.
    byte [] convertedBoundary = ("\r\n--" + internBoundary).getBytes(StandardCharsets.ISO_8859_1);

    while (true) {

      Logger.logSevere("Creating a PipedOutputStream for a MIME part within a multipart" +
                       " with pipe size " + pipeSize);
      pipeOut = new PipedOutputStream();
      // A write into the pipe blocks once its 10024 bytes are full until the decoder reads. The
      // decoder therefore has to run while the copy happens.
      pipeIn = new PipedInputStream(pipeSize);
      pipeIn.connect(pipeOut);

      // Parse the sub part in its own thread while it is copied into the pipe
      subBodyPartDecoder = new SubPartDecoder(pipeIn, this, requestContext);
      subBodyPartDecoder.start();

      StreamCopier.copyUntilBoundary(in, pipeOut, convertedBoundary);
      // Closing the pipe gives the decoder EOF, which ends its body at the delimiter.
      pipeOut.close();

      try {
        // Make sure the subBodyPartDecoder is finished before
        // reading on:
        subBodyPartDecoder.join();
      }
      catch (InterruptedException e) {
        Logger.logStackTraceWithMessage(e, "subBodyPartDecoder interrupted");
      }// End of InterruptedException

      // The error is read only after join, so the decoder has finished setting it. Parts are
      // parsed one at a time and added in order.
      subBodyPartDecoder.checkError();

      // After a delimiter, "--" marks the closing delimiter. Any other two bytes, normally CRLF,
      // are consumed and another part follows.
      first = in.read();
      second = in.read();

      if (first == '-' && second == '-')
        break;
    }// End of while()

    return;
  }// End of parseBody(BufferedInputStream, IncomingHttpRequest)


  /**
   * Generate a random boundary.
   *
   * @return               the generated boundary
   */
  public static String generateBoundary() {
    if (null == random)
      random = new Random();

    // Always the same 19-character prefix followed by 12 letters from A to Z.
    StringBuilder out = new StringBuilder("WelroRen-SecPKI-");

    for (int i = 0; i < 12; ++i)
      out.append((char)('A' + random.nextInt(26)));

    return out.toString();
  }// End of generateBoundary()


  /**
   * Return the subtype from the MIME type of this <code>MimePart2</code>.
   *
   * @return               the subtype from the MIME type of this
   *                       <code>MimePart2</code>
   */
  @Override
  public String getSubtype() {
    return subType;
  }// End of getSubtype()


  /**
   * Return the content type line from the fullbytes, needed when signatures
   * of this multipart are verified.
   *
   * @return               the content type line
   */
  public String getContentTypeLine() {
    // contentTypeLine is set only by getFullBytes, so it is null until that method has run.
    return Objects.requireNonNull(contentTypeLine, "Must call getEncoded() before getContentTypeLine().");
  }// End of getContentTypeLine()


  /**
   * Return the full MIME encoded bytes of this <code>MimePart2</code>.
   *
   * @return               the full MIME encoded bytes of this
   *                       <code>MimePart2</code>
   *
   * @throws               IOException if the header information could not
   *                       be processed
   *
   * @see #generateBoundary
   * @see #getContentTypeLine
   * @see #getHeaderBytes
   * @see #getChildAt
   */
  @Override
  public byte [] getFullBytes() throws IOException {
    // A generated boundary is stored, so later calls reuse it. Generated boundaries are never
    // quoted.
    boolean generatedBoundary = false;
    if (null == boundary) {
      boundary = generateBoundary();
      quoteBoundary = false;
      generatedBoundary = true;
    }// End of if (null==...)

    List<byte []> parts = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    sb.append("multipart/").append(getSubtype());

    if (null != parameters)
      sb.append(parameters);

    String currentBoundary, prefix;
    // Leading CR, LF and tab characters of the boundary are split off and written before
    // "boundary=". Example: "\r\n\tabc" yields ";\r\n\tboundary=abc" and the delimiter "--abc".
    Pattern validBoundary = Pattern.compile(String.valueOf(Pattern.compile("^[\r\n\t]+")));
    Matcher boundaryMatcher = validBoundary.matcher(boundary);

    // Leading line breaks and tabs of the boundary are kept in front of "boundary="
    currentBoundary = prefix = "";
    currentBoundary = boundary;
    if (boundaryMatcher.find()) {
      prefix = boundaryMatcher.group();
      currentBoundary = boundary.substring(prefix.length());
    }


    sb.append(";");
    sb.append(prefix);
    sb.append("boundary=");
    if (quoteBoundary)
      sb.append("\"");
    sb.append(currentBoundary);
    if (quoteBoundary)
      sb.append("\"");

    // Recorded even when stored header bytes are written instead of this line.
    contentTypeLine = sb.toString();

    // Parsed parts keep their original header bytes. Otherwise a single Content-Type header is
    // built.
    if (null != getHeaderBytes()) {
      parts.add(getHeaderBytes());
    } else {
      parts.add("Content-Type: ".getBytes(StandardCharsets.UTF_8));
      parts.add(contentTypeLine.getBytes(StandardCharsets.UTF_8));
      parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
    }// End of else

    // With a generated boundary, the built header gets the empty line that ends it.
    if (generatedBoundary)
      parts.add("\r\n".getBytes(StandardCharsets.UTF_8));

    // If there were extra newlines after the boundary
    // declaration, they need to be added here.
    if (extraNewlines > 1) {
      for (int i = 1; i < extraNewlines; i++) {
        parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
      }
    }


    MimePart mp;
    // Each child is written as "--boundary" CRLF, then its bytes, then CRLF. The body closes with
    // "--boundary--" CRLF.
    for (int i = 0; i < getChildCount(); ++i) {
      parts.add("--".getBytes(StandardCharsets.UTF_8));
      parts.add(currentBoundary.getBytes(StandardCharsets.UTF_8));
      parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
      mp = (MimePart)getChildAt(i);
      parts.add(mp.getFullBytes());
      parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
    }// End of for(int)

    parts.add("--".getBytes(StandardCharsets.UTF_8));
    parts.add(currentBoundary.getBytes(StandardCharsets.UTF_8));
    parts.add("--\r\n".getBytes(StandardCharsets.UTF_8));

    // The total length is summed first so the result is allocated once.
    int bufLen = parts.stream().mapToInt(arr -> arr.length).sum();
    byte [] body = new byte [bufLen];
    byte [] ba;
    int len;
    for (int i = 0, j = 0; i < parts.size(); i++) {
      ba = parts.get(i);
      len = ba.length;
      System.arraycopy(ba, 0, body, j, len);
      j += len;
    }

    return body;
  }// End of getFullBytes()

  /**
   * Generate a new mime boundary.
   *
   * @return the generated mime boundary
   */
  public static String generateMimeBoundary() {
    StringBuilder boundary = new StringBuilder();
    Random rnd = new Random();
    // Ten hyphens plus 40 to 49 characters from BOUNDARY_CHARS, for a total of 50 to 59.
    int numBoundaryHyphens = rnd.nextInt(10) + 40;

    // Create the boundary itself
    boundary.append("----------");
    for (int i = 0; i < numBoundaryHyphens; i++) {
      boundary.append(BOUNDARY_CHARS[rnd.nextInt(BOUNDARY_CHARS.length)]);
    }

    return boundary.toString();
  }

  /**
   * Set the boundary of this <code>MimePart2</code>.
   *
   * @param newBoundary the new boundary
   */
  public void setBoundary(String newBoundary) {
    // With null, getFullBytes generates a boundary and parseBody throws.
    boundary = newBoundary;
  }// End of setBoundary(String)


  /**
   * A class to parse the body parts of a MimePart2 in parallel.
   */
  class SubPartDecoder extends Thread {
    /**
     * error is written by run and read through checkError after the thread has been joined.
     */
    private InputStream in;
    private MultipartPart parent;
    private IncomingHttpRequest requestContext;
    private IOException error;


    /**
     * Constructor of a SubPartDecoder.
     *
     * @param in the input stream to take the sub part from
     * @param parent the parent of this decoder
     * @param requestContext the request to parse the context from
     */
    SubPartDecoder(InputStream in, MultipartPart parent, IncomingHttpRequest requestContext) {
      super();
      // The name joins this thread's name with that of the thread that created it.
      setName("MimeSubPartDecoder-" + ThreadNames.nameOf(this) + ">" + ThreadNames.currentName());
      this.in = in;
      this.parent = parent;
      this.requestContext = requestContext;

      return;
    }// End of SubPartDecoder(InputStream, MultipartPart, IncomingHttpRequest)


    /**
     * Rethrow a caught error, if any.
     * 
     * @throws IOException if there was a caught error in the run() method
     */
    public void checkError() throws IOException {
      if (null != error)
        throw error;

      return;
    }// End of checkError()


    /**
     * Run the thread, parse the body part and save it into the sub body parts of the
     * <code>MultipartPart</code>.
     */
    @Override
    public void run() {
      BufferedInputStream newIn = new BufferedInputStream(in);

      try {
        // The child is added only if parsing succeeds. A failure keeps only the message in a new
        // IOException.
        MimePart2 child = MimePart2.parseStream(parent, newIn, null, requestContext);
        parent.addChild(child);
        newIn.close();
      }
      catch (IOException e) {
        String errorMsg = "Could not decode the MIME sub body part: " + e.getMessage();
        Logger.logStackTraceWithMessage(e, errorMsg);
        error = new IOException(errorMsg);
      }// End of catch(IOException)

    }// End of run()

  }// End of class SubPartDecoder

}// End of class MultipartPart
