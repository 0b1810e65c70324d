/*
 * Holds an embedded message as exactly one child. Parsing reads the rest of the stream as a single
 * nested part with no request context, so that parse never takes the signing path. Encoding
 * rebuilds this part's content from the child's headers followed by its full bytes, then hands off
 * to the superclass encoding.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Rfc822Part extends MimePart2 {

  public Rfc822Part(MimePart parent) {
    super(parent);
  }// End of Rfc822Part(MimePart)

  @Override
  public void parseBody(BufferedInputStream in, IncomingHttpRequest requestContext) throws IOException {
    addChild(MimePart2.parseStream(this, in, null, null));
  }// End of parseBody(BufferedInputStream, IncomingHttpRequest)

  @Override
  public byte [] encode() throws IOException {
    int noChildren = getChildCount();
    // Zero children or more than one fail with an IOException that states the count.
    if (noChildren != 1) {
      throw new IOException("This message 822 part has " + noChildren + " children.");
    }

    // Set the new contents of this part:
    MimePart2 child = (MimePart2)getChildAt(0);
    byte [] encoded = child.getFullBytes();
    byte [] headers = child.buildHeaders();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    baos.write(headers);
    baos.write(encoded);
    setHeaderBytes((byte [])null);
    setDecodedContent(baos.toByteArray());

    return super.encode();
  }// End of encode()

}// End of class Rfc822Part
