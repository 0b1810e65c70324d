/*
 * Abstract MimePart2 subclass that adds a content byte array and a HashAlgorithm field, and
 * requires subclasses to implement body parsing and getData.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;

public abstract class AbstractMimePart extends MimePart2 {
  private static final long serialVersionUID = 4575806833570522622L;

  protected byte[] content;

  protected HashAlgorithm encoder;

  protected AbstractMimePart(MimePart parent) {
    super(parent);

  }

  @Override
  abstract public void parseBody(BufferedInputStream in, IncomingHttpRequest requestContext)
      throws IOException;

  abstract public HttpContent getData();
}
