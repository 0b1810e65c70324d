/*
 * Builds a leaf part from the given body bytes with encoding code 2, choosing the S/MIME and MIME
 * type codes from the encrypt and enveloped flags.
 */
package welroren.secsignerext;

public class SecureContentPart extends MimePart2 {

  public SecureContentPart(MimePart parent, boolean encrypt, byte[] body, boolean enveloped,
      String attachmentName) {
    super(parent);
    setEncodingCode(2);
    setSmimeTypeCode(encrypt ? 1 : 2);
    if (enveloped) {
      setMimeTypeCode(7);
    }
    else {
      setMimeTypeCode(11);
    }
    setName(attachmentName);
    setDecodedContent(body);
  }
}
