package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Creates an e-mail consisting of a header and a body part
 *
 */
public class MailHeader {

  // get the default time-zone
  static TimeZone defaultTimeZone = TimeZone.getDefault();

  private byte[] data;

  /**
   * Constructor for MailHeader object
   *
   * @param from             From: line
   * @param to               To: recipient
   * @param cc               Cc: recipient
   * @param replyTo          Reply-To: E-Mail address
   * @param subject          Subject: line
   * @param referenceMessage the Message-Id of the message to which this e-mail responds
   * @param body             body part
   * @throws IOException in case of any IO exception
   */
  public MailHeader(String from, String[] to, String[] cc,
             String replyTo, String subject, String referenceMessage, MimePart2 body) throws IOException {
    Date date = new Date();
    // The date has no zone; a +HHMM or -HHMM offset is added below. Locale.US keeps month names in
    // English.
    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss ", Locale.US);
    String dateString = sdf.format(date);

    int timezoneMinutes;
    {
      // The raw offset is kept in whole minutes, so +05:30 gives +0530. Daylight time adds the
      // zone's daylight saving amount.
      long msec = defaultTimeZone.getRawOffset();
      long sec = msec / 1000;
      long min = sec / 60;
      timezoneMinutes = (int) min;
    }
    if (defaultTimeZone.inDaylightTime(date)) {
      timezoneMinutes += defaultTimeZone.getDSTSavings() / 60000;
    }
    if (timezoneMinutes < 0) {
      dateString = dateString + '-';
    } else {
      dateString = dateString + '+';
    }

    // the sign is already written, so only the magnitude follows
    int absMinutes = Math.abs(timezoneMinutes);
    String strOffset = String.valueOf((absMinutes / 60) * 100 + absMinutes % 60);
    // Pads to four digits: one hour gives "100" then "0100", 5:30 gives "530" then "0530", while
    // ten hours give "1000".
    while (strOffset.length() < 4) {
      strOffset = '0' + strOffset;
    }
    dateString += strOffset;

    StringBuilder sb2 = new StringBuilder();
    sb2.append("Date: " + dateString + "\r\n");

    sb2.append("From: " + from + "\r\n");
    if (null != replyTo) {
      sb2.append("Reply-To: " + replyTo + "\r\n");
    }
    int pos = from.indexOf('@');
    if (pos > 0) {
      String suff = from.substring(pos).trim();
      // should be like <user@host.example>...
      if (suff.endsWith(">")) {
        suff = suff.substring(0, suff.length() - 1);
      }
      Random rnext = new Random();
      // 15 bytes encode to exactly 20 Base64 characters, without padding.
      byte[] messageIdBytes = new byte[15];
      rnext.nextBytes(messageIdBytes);
      String messageId = new String(Base64Util.encode(messageIdBytes, false), StandardCharsets.UTF_8);
      sb2.append("Message-ID: <" + messageId + suff + ">\r\n");
    }

    sb2.append("X-Mailer: SecMail 1.03\r\n");
    sb2.append("MIME-Version: 1.0\r\n");

    if (null != to) {
      sb2.append("To: " + formatAddresses(to) + "\r\n");
    }

    if (null != cc) {
      sb2.append("Cc: " + formatAddresses(cc) + "\r\n");
    }

    if (null != referenceMessage) {
      sb2.append("References: " + referenceMessage + "\r\n");
      sb2.append("In-Reply-To: " + referenceMessage + "\r\n");
    }

    sb2.append("Subject: " + Sanitizer.encodeHeaderValue(subject, "utf-8") + "\r\n");

    // No blank line is added here; the body's header and content follow directly.
    byte[] header = sb2.toString().getBytes(StandardCharsets.UTF_8);

    byte[] content = body.getFullBytes();
    data = new byte[header.length + content.length];
    System.arraycopy(header, 0, data, 0, header.length);
    System.arraycopy(content, 0, data, header.length, content.length);

  }

  private static String formatAddresses(String[] a) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < a.length; i++) {
      if (i != 0) {
        result.append(",");
      }
      result.append(a[i]);
    }

    return result.toString();
  }

  public byte[] getData() {
    return data;
  }

}
