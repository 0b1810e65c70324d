/*
 * Wraps a parsed MIME message for easy reading. The constructor walks the part's children once: it
 * takes the first text/plain child without a filename as the text body, and it collects each child
 * that has both a filename and a content type as an attachment. The subject is sanitized once at
 * construction, and header lookups go to the wrapped part.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ParsedMail {
  @NotNull
  private final List<MailAttachment> attachments;
  private final MimePart2 mimeBodyPart;
  private final String subject;
  private final byte [] textBody;

  public ParsedMail(@NotNull MimePart2 mimeBodyPart) {
    this.mimeBodyPart = Objects.requireNonNull(mimeBodyPart, "ParsedMail.ParsedMail: mimeBodyPart must not be null");

    attachments = new ArrayList<>();
    subject = Sanitizer.sanitize(mimeBodyPart.getSubject());

    // Process the nested structure
    byte [] theTextBody = null;

    Enumeration childEnumeration = mimeBodyPart.children();
    while (childEnumeration.hasMoreElements()) {
      MimePart2 hereElement = (MimePart2) childEnumeration.nextElement();

      // Only the first match becomes the body. For example, with two unnamed text/plain children
      // the first is the body and the second is dropped, because it has no filename and so fails
      // the attachment test.
      if (theTextBody == null && StringUtil.isNullOrEmpty(hereElement.getFilename())
          && "text/plain".equalsIgnoreCase(hereElement.getContentType())) {
        theTextBody = hereElement.getDecodedContent();
        continue;
      }// End of if (theTextBody==...)

      // Save the posbile attachment:
      if (StringUtil.hasText(hereElement.getFilename()) && StringUtil.hasText(hereElement.getContentType()))
        attachments.add(new MailAttachment(hereElement.getFilename(), hereElement.getContentType(),
            hereElement.getDecodedContent()));
    }// End of while(childEnumeration)

    this.textBody = theTextBody;
  }// End of ParsedMail(MimePart2)


  public String getHeaderValue(@NotNull String headerName) {
    Objects.requireNonNull(headerName, "ParsedMail.getHeaderValue: headerName must not be null");

    return mimeBodyPart.getHeader(headerName);
  }// End of getHeaderValue(String)

  
  public String getSubject() {
    return subject;
  }
  
  
  /**
   * @return               the attachments
   */
  @NotNull
  public List<MailAttachment> getAttachments() {
    // Returns the stored list itself, so changes made by callers change this object's attachments.
    return attachments;
  }// End of getAttachments()


}// End of class ParsedMail
