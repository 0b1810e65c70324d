/*
 * Models one node of a parsed or built MIME tree, keeping its own child list and parent link in
 * place of the Swing tree node's storage. Content flows two ways: parsed parts receive encoded
 * bytes and a transfer-encoding name, which getDecodedContent decodes lazily and caches. Built
 * parts receive decoded bytes and an encoding code, from which encode produces both the header
 * block and the encoded body, and getFullBytes joins the two. Header lines kept from parsing are
 * rewritten by buildHeaders after replaceSubject, replaceToAddresses or addCcAddress have changed
 * the subject, To or CC values. Type and encoding strings are mapped to integer codes that encode
 * maps back to header text.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents a MIME part which is either part of a multipart body or a part in a hierarchy
 * of parts of a single part mail
 *  
 */
public class MimePart extends DefaultMutableTreeNode {

  /**
   * Type codes: 0 text/plain, 8 other multipart, 9 multipart/signed, 4 fallback for unknown types.
   * See setContentType and getContentType.
   */
  private int mimeTypeCode = 0;
  /**
   * Kept as given; getContentType returns it ahead of any type derived from mimeTypeCode.
   */
  private String contentType;
  /**
   * name and filename hold decoded text from their setters; encode writes them back through
   * encodeHeaderValue with utf-8.
   */
  private String disposition, name, filename;
  private String charset;

  private String contentId;
  /**
   * The raw Content-Transfer-Encoding value, used only for decoding; encodingCode drives encoding.
   */
  private String transferEncoding;
  /**
   * 0 binary, 1 quoted-printable, 2 base64, 3 no transfer-encoding header, 4 8bit, as read by
   * encode.
   */
  private int encodingCode = 0;
  /**
   * Set only by setEncodedContent; encode does not update it, so toString shows no size for parts
   * built from decoded bytes.
   */
  private int size;
  /**
   * Once this and headerBytes are both set, encode returns the cached bytes without encoding
   * again.
   */
  private byte[] encodedContent;
  private byte[] headerBytes;
  /**
   * buildHeaders joins these with no separator, so line breaks come only from the lines
   * themselves.
   */
  private List<String> headerLines;
  private byte[] decodedContent;

  /**
   * Holds the children in place of the DefaultMutableTreeNode storage; every tree method below
   * works on this list.
   */
  private List<TreeNode> childParts = new ArrayList<>();
  private MimePart enclosingPart;

  /**
   * 0 none, 1 signed-data, 2 enveloped-data; encode throws IOException for any other nonzero
   * value.
   */
  private int smimeType = 0;

  private boolean verified;

  // the subject line of the e-mail
  private String subject;  
  // the To address of the e-mail
  private String toAddress;
  // true, if the original e-mail To address has been replaced
  private boolean toChanged;

  /**
   * Set when addresses are added to a CC that already had a value, so buildHeaders rewrites the
   * existing CC line.
   */
  private boolean ccChanged;
  /**
   * Set when the first added address went into an empty CC, so buildHeaders appends a new CC line.
   */
  private boolean ccPending;

  // the CC address of the e-mail, NULL for an empty cc
  private String ccAddress;

  /**
   * When true, buildHeaders replaces any Subject line with the stored subject.
   */
  private boolean subjectOverride;

  /**
   * Constructor a new MIME part
   * @param enclosingPart the enclosing MIME part (multipart), NULL if this part is at the root of a part tree
   */
  public MimePart(MimePart enclosingPart) {
    this.enclosingPart = enclosingPart;
  }

  /**
   * Add a child part
   * @param child the new child part
   */
  public void addChild(MimePart child) {
    // Leaves the child's parent link as the child's constructor set it.
    childParts.add(child);
  }

  public Enumeration<TreeNode> children() {
    // Enumerates the live list, so changing the children while enumerating can fail with
    // ConcurrentModificationException.
    return Collections.enumeration(childParts);
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt(int pos) {
    return childParts.get(pos);
  }

  /**
   * @return the number of child parts
   */
  public int getChildCount() {
    return childParts.size();
  }

  public boolean hasChildren() {
    return childParts.isEmpty() ? false : true;
  }

  public int getIndex(TreeNode ref) {
    for (int i = 0; i < childParts.size(); i++) {
      // Compares with equals, returning the position of the first equal child, or -1 when none
      // matches.
      if (childParts.get(i).equals(ref))
        return i;
    }
    return -1;
  }

  public TreeNode getParent() {
    return enclosingPart;
  }

  public boolean isLeaf() {
    return childParts.isEmpty();
  }

  /**
   * Insert a child part
   * @param child the child part
   * @param pos position
   */
  public void insert(MutableTreeNode child, int pos) {
    // Like addChild, leaves the child's parent link unchanged; a position outside 0 to size throws
    // IndexOutOfBoundsException.
    childParts.add(pos, child);
  }


  public void remove(int pos) {
    childParts.remove(pos);
  }


  public void remove(MutableTreeNode node) {
    childParts.remove(node);
  }


  /**
   * Ignored: a part carries no user object.
   */
  public void setUserObject(Object object) {
  }


  public void removeFromParent() {
    // Clears only this part's link; the former parent's child list still holds it.
    enclosingPart = null;
  }


  public void setParent(MutableTreeNode newParent) {
    // Throws ClassCastException for a parent that is not a MimePart.
    enclosingPart = (MimePart) newParent;
  }

  /**
   * Set the (encoded) content of a simple part
   * @param encr the content in its encoded form
   */
  public void setEncodedContent(byte[] encr) {
    encodedContent = encr;
    size = encodedContent.length;
  }

  public void setDecodedContent(byte[] decr) {
    decodedContent = decr;
  }

  public byte[] getDecodedContent() {
    // Decodes once and caches the result; setDecodedContent replaces the cached bytes.
    if (decodedContent == null && encodedContent != null) {
      if (transferEncoding != null) {
        try {
          // Names are compared ignoring case; any other name, such as 7bit, returns the encoded
          // bytes unchanged.
          if ("base64".equalsIgnoreCase(transferEncoding))
            decodedContent = Base64Util.decode(encodedContent);
          else if ("quoted-printable".equalsIgnoreCase(transferEncoding)) {
            decodedContent = Sanitizer.decodeQuotedPrintable(encodedContent, false);
          }
          else
            decodedContent = encodedContent;
        }
        catch (Exception e) {
          // On a decoding failure the encoded bytes stand in as decoded content and are cached
          // like a success.
          Logger.logStackTrace(e);
          // TODO the decoding has failed, is this really the right thing to do
          Logger.logError("content decoding error");
          decodedContent = encodedContent;
        }
      }
      else {
        decodedContent = encodedContent;
      }
    }
    return decodedContent;
  }

  public String getText(String fallbackEncoding) throws UnsupportedEncodingException {
    if (fallbackEncoding == null) {
      fallbackEncoding = "us-ascii";
    }
    String result;
    byte[] decoded = getDecodedContent();
    // The part's own charset wins over the caller's fallback, which defaults to us-ascii.
    String encoding = (null == charset) ? fallbackEncoding : charset;
    try {
      if("UTF-7".equalsIgnoreCase(encoding)){
        // ISO-8859-1 maps each byte to one char, passing the UTF-7 bytes through unchanged to the
        // UTF-7 decoder.
        result = new String(decoded, StandardCharsets.ISO_8859_1);
        result = StringUtil.decodeUtf7(result);
      } else {
        result = new String(getDecodedContent(), encoding);
      }
    }
    catch (Exception e) {
      Logger.logWarning("Mail body part decoding failed: " + e.getMessage());
      // Retries with the fallback; an unknown fallback name throws UnsupportedEncodingException to
      // the caller.
      result = new String(getDecodedContent(), fallbackEncoding);
    }
    return result;
  }

  public byte[] encode() throws IOException {
    // Builds headers only when one of the two is missing and decoded bytes exist; otherwise
    // encodedContent is returned as is, possibly null.
    if (encodedContent == null || headerBytes == null) {
      if (null != decodedContent) {

        StringBuilder result = new StringBuilder("Content-Type: ");

        result.append(getContentType());

        // Parameters follow in the order smime-type, charset, name, filename; e.g. type code 7,
        // smime code 1 and charset utf-8 give Content-Type: application/pkcs7-mime;
        // smime-type=signed-data; charset="utf-8".
        if (smimeType != 0) {
          result.append("; smime-type=");
          if (smimeType == 1)
            result.append("signed-data");
          else if (smimeType == 2)
            result.append("enveloped-data");
          else
            throw new IOException("unknown smimeType");
        }
        if (null != charset)
          result.append("; charset=\"" + charset + "\"");
        if (null != name)
          result.append("; name=\"" + Sanitizer.encodeHeaderValue(name, "utf-8") + "\"");
        if (null != filename)
          result.append("; filename=\"" + Sanitizer.encodeHeaderValue(filename, "utf-8") + "\"");

        result.append("\r\n");

        // Code 3 writes no Content-Transfer-Encoding header and keeps the bytes as they are.
        if (encodingCode != 3) {
          result.append("Content-Transfer-Encoding: ");
          switch (encodingCode) {
            case 0:
              result.append("binary");
              encodedContent = decodedContent;
              break;

            case 1:
              result.append("quoted-printable");
              String encodingCharset;
              // Without a charset the text is encoded as quoted-printable using us-ascii.
              if (null == charset) {
                encodingCharset = "us-ascii";
              } else {
                encodingCharset = charset;
              }
              encodedContent = Sanitizer.encodeQuotedPrintable(decodedContent, encodingCharset);
              break;

            case 2:
              result.append("base64");
              encodedContent = Base64Util.encode(decodedContent,true);
              break;

            case 4:
              result.append("8bit");
              encodedContent = decodedContent;
              break;

            default:
              // Reached by any code from setEncodingCode outside 0 to 4.
              throw new IOException("unknown encoding " + encodingCode);
          }
          result.append("\r\n");
        }
        else
          encodedContent = decodedContent;

        if (null != contentId)
          result.append("Content-Id: " + contentId + "\r\n");

        if (disposition != null) {
          // The disposition filename prefers filename over name; with neither, the line ends at
          // the semicolon.
          result.append("Content-Disposition: " + disposition).append(";");

          if (filename != null) {
            result.append(" filename=\"" + Sanitizer.encodeHeaderValue(filename, "utf-8") + "\"");
          } else if (null != name) {
            result.append(" filename=\"" + Sanitizer.encodeHeaderValue(name, "utf-8") + "\"");
          }
          result.append("\r\n");

        }

        // The empty line that closes the header block.
        result.append("\r\n");

        headerBytes = result.toString().getBytes(StandardCharsets.UTF_8);
      }
    }
    return encodedContent;
  }

  public byte[] getFullBytes() throws IOException {
    byte[] content = encode();
    // Relies on headerBytes being set, either by encode or through setHeaderBytes.
    byte[] fullContent = new byte[headerBytes.length + content.length];
    System.arraycopy(headerBytes, 0, fullContent, 0, headerBytes.length);
    System.arraycopy(content, 0, fullContent, headerBytes.length, content.length);
    return fullContent;
  }

  public void setHeaderBytes(byte[] hb) {
    headerBytes = hb;
  }

  public byte[] getHeaderBytes() {
    return headerBytes;
  }

  public void setHeaderLines(List<String> hl) {
    headerLines = hl;
  }

  public byte[] buildHeaders(){
    if (null != headerLines){
      StringBuilder result = new StringBuilder();
      
      for (String line: headerLines){
        // Each rule applies to every line with a matching case-insensitive prefix, so repeated
        // Subject, To or CC lines are all rewritten.
        if(subjectOverride &&  line.toLowerCase().startsWith("subject:")){
          line = "Subject: " + Sanitizer.encodeHeaderValue(subject,"utf-8") + "\r\n";
        }
        if (toChanged && line.toLowerCase().startsWith("to:")){
          line = "To: " + toAddress + "\r\n";
        }
        if (ccChanged && line.toLowerCase().startsWith("cc:")){
          line = "CC: " + ccAddress + "\r\n";
        }
        result.append(line);
      }
      // A CC line is appended only if addresses went into an empty CC.
      if (!ccChanged && ccPending){
        // Appended after all kept lines, carrying the addresses collected by addCcAddress.
        result.append("CC: " + ccAddress + "\r\n");
      }
      // Encoded as ISO-8859-1, so chars above U+00FF in replaced To or CC values become '?'.
      return result.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
    // null when no header lines have been set.
    return null;
  }

  public String getHeader(String headerType){
    if (null != headerLines){
      for (String line: headerLines){
        // Matches by case-insensitive prefix, so passing "to" also matches a line beginning
        // "to-x:"; the value is the text after the first colon, trimmed.
        if(line.toLowerCase().startsWith(headerType.toLowerCase())){
          return line.substring(line.indexOf(':')+1).trim();
        }
      }
      return null;
    }
    return null;
  }

  public void setName(String name) {
    this.name = Sanitizer.decodeHeaderValue(name);
  }

  public String getName() {
    return name;
  }

  public void setFilename(String filename) {
      this.filename = Sanitizer.decodeHeaderValue(filename);
  }

  public String getFilename() {
    return filename;
  }
  
  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setEncodingCode(int code) {
    encodingCode = code;
  }

  public int getEncodingCode() {
    return encodingCode;
  }

  public void setTransferEncoding(String header) {
    transferEncoding = header;
    // A null or empty value leaves encodingCode unchanged; 7bit and 8bit map to code 0, so encode
    // would label them binary.
    if (null != header && !header.isEmpty()){
      switch (header.toLowerCase()){
        case "binary":
        case "8bit":
        case "7bit":
          encodingCode = 0;
          break;
        case "base64":
          encodingCode = 2;
          break;
        case "quoted-printable":
          encodingCode = 1;
          break;
        default:
          // Unknown names fall back to code 0 after a debug log.
          Logger.logDebug("Unknown transfer enc: " + header);
          encodingCode = 0;
      }
    }
  }

  public void setDisposition(String disposition) {
    this.disposition = disposition;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
    
    // Matches the whole lowercased value, so a value with parameters such as "text/plain;
    // charset=utf-8" gets code 4 unless it begins with multipart/.
    String lc = contentType.toLowerCase();

    if ("text/plain".equals(lc)) {
      mimeTypeCode = 0;
    } else if ("text/html".equals(lc)) {
      mimeTypeCode = 1;
    } else if ("text/xml".equals(lc)) {
      mimeTypeCode = 14;
    } else if ("text/base64".equals(lc)) {
      mimeTypeCode = 15;
    } else if ("image/jpeg".equals(lc)) {
      mimeTypeCode = 2;
    } else if ("image/gif".equals(lc)) {
      mimeTypeCode = 3;
    } else if ("image/png".equals(lc)) {
      mimeTypeCode = 16;
    } else if ("application/x-webarchive".equals(lc)) {
      mimeTypeCode = 19;
    } else if ("application/msword".equals(lc)) {
      mimeTypeCode = 18;
    } else if ("video/quicktime".equals(lc)) {
      mimeTypeCode = 17;
    } else if ("application/x-zip-compressed".equals(lc) || "application/zip".equals(lc)) {
      mimeTypeCode = 20;
    } else if ("multipart/signed".equals(lc)) {
      // Must precede the multipart/ prefix test, which would otherwise give code 8.
      mimeTypeCode = 9;
    } else if (lc.startsWith("multipart/")) {
      mimeTypeCode = 8;
    } else if ("message/rfc822".equals(lc)) {
      mimeTypeCode = 5;
    } else if ("application/octet-stream".equals(lc)) {
      mimeTypeCode = 4;
    } else if ("application/x-x509-ca-cert".equals(lc)) {
      mimeTypeCode = 6;
    } else if ("application/pkcs7-mime".equals(lc) || "application/x-pkcs7-mime".equals(lc)) {
      mimeTypeCode = 7;
    } else if ("application/x-sec-pkcs7-sig".equals(lc)) {
      mimeTypeCode = 11;
    } else if ("application/x-sec-timestamp".equals(lc)) {
      mimeTypeCode = 12;
    } else if ("application/pkcs7-signature".equals(lc) || "application/x-pkcs7-signature".equals(lc)) {
      mimeTypeCode = 10;
    } else if ("application/pdf".equals(lc)) {
      mimeTypeCode = 13;
    } else {
      Logger.logInfo("unknown MIME type: " + contentType);
      mimeTypeCode = 4;
    }
  }

  public void setMimeTypeCode(int mcode) {
    mimeTypeCode = mcode;
  }

  public int getMimeTypeCode() {
    return mimeTypeCode;
  }

  public String getContentType() {
    // A type stored by setContentType is returned unchanged; the switch applies only to parts
    // given just a code.
    if (null != contentType)
      return contentType;
    switch (mimeTypeCode) {
      case 0:
        return "text/plain";

      case 1:
        return "text/html";

      case 2:
        return "image/jpeg";

      case 3:
        return "image/gif";

      case 5:
        return "message/rfc822";

      case 6:
        return "application/x-x509-ca-cert";

      case 7:
        return "application/pkcs7-mime";

      case 10:
        return "application/x-pkcs7-signature";

      case 11:
        return "application/x-sec-pkcs7-sig";

      case 12:
        return "application/x-sec-timestamp";
      
      case 13:
        return "application/pdf";

      case 14:
        return "text/xml";

      case 15:
          return "text/base64";

      case 16:
        return "image/png";

      case 17:
        return "video/quicktime";

      case 18:
        return "application/msword";

      case 19:
        return "application/x-webarchive";

      case 20:
        return "application/x-zip-compressed";

      // Code 4 and every code without its own case give application/octet-stream.
      case 4:
      default:
        return "application/octet-stream";
    }
  }

  public String getSubtype() {
    String ct = getContentType();
    // e.g. text/plain gives plain; a type with no slash gives null.
    int idx = ct.indexOf('/');
    if (0 > idx)
      return null;
    return ct.substring(idx + 1);
  }

  public void setSmimeType(String smimeType) throws IOException {
    // Sets code 1 or 2, which encode writes back as the smime-type parameter.
    if ("signed-data".equals(smimeType))
      this.smimeType = 1;
    else if ("enveloped-data".equals(smimeType))
      this.smimeType = 2;
    else
      throw new IOException("Unknown S/MIME type " + smimeType);
  }

  public void setSmimeTypeCode(int code) {
    // Accepts any value; encode throws IOException for codes other than 0, 1 and 2.
    smimeType = code;
  }

  public int getSmimeType() {
    return smimeType;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setSubject(String subject, boolean override) {
    this.subject = subject;
    
    this.subjectOverride = override;
  }

  public boolean isSubjectOverride(){
    return subjectOverride;
  }

  public String getSubject() {
    return subject;
  }

  public String replaceSubject(Map<String,String> regexSubstitute){
    String result = subject;
    for (Map.Entry<String,String> e: regexSubstitute.entrySet()){
      // Keys are regular expressions applied in the map's iteration order, each on the previous
      // result; a null value removes the matches, e.g. key "^\[ext\] " with null turns "[ext] Hi"
      // into "Hi".
      result = Pattern.compile(e.getKey()).matcher(result).replaceAll(e.getValue()==null?"":e.getValue());
    }
    // Only a real change sets the override, so buildHeaders leaves the Subject line alone when no
    // pattern matched.
    if (!result.equals(subject)) {
      Logger.logInfo("The subject of the e-mail is changed from '" + subject + "' to '" + result + "'.");
      setSubject(result, true);
    }
    return getSubject();
  }

  public void replaceToAddresses(Map<String,String> replacements){
    String[] origij = toAddress.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    StringBuilder builder = new StringBuilder();
    for (String orig: origij){
      // Each entry is lowercased and reduced to the text inside its angle brackets, so replacement
      // keys must be lowercase bare addresses.
      orig = orig.trim().toLowerCase();
      int startIndex = orig.indexOf('<');
      int endIndex = orig.indexOf('>');
      if (0 <= startIndex && 0 < endIndex){
        orig = orig.substring(startIndex+1, endIndex);
      }

      String replacement = replacements.get(orig);
      if (null != replacement){
        Logger.logInfo("The To address of the e-mail is changed from '" + orig + "' to '" + replacement + "'.");
        orig = replacement;
        toChanged = true;
      }
      if (builder.length()>0){
        builder.append(",");
      }
      builder.append(orig);
    }
    // When any entry is replaced, the whole list becomes bare lowercased addresses without display
    // names; toChanged is never cleared here.
    if (toChanged) {
      toAddress = builder.toString();
    }
  }

  public void addCcAddress(@NotNull String ccAddress) {
    Objects.requireNonNull(ccAddress, "addCCAddress: ccAddress must not be null");
    if(ccAddress.isEmpty()) {
      return;
    }

    // Worked cases: an empty CC plus "a@x" sets ccPending; with CC "a@x" from setCcAddress, adding
    // "b@y" gives "a@x, b@y" and sets ccChanged, rewriting the existing line; once pending,
    // further additions keep ccChanged false and extend the appended line.
    if (StringUtil.isNullOrEmpty(this.ccAddress)) {
      ccPending = true;
      this.ccAddress = ccAddress;
    } else {
      ccChanged = !ccPending;
      this.ccAddress += ", " + ccAddress;
    }
  }

  public void setToAddress(String toAddress) {
    this.toAddress = toAddress;
  }

  public void setCcAddress(String ccAddress) {
    this.ccAddress = ccAddress;
  }

  public void setContentId(String newval){
    contentId = newval;
  }
  
  public String toString() {
    String result;

    // A part of type code 10 counts as signed even when smimeType is 0.
    if ((smimeType == 1) || (mimeTypeCode == 10))
      result = "S/MIME signed";
    else if (smimeType == 2)
      result = "S/MIME encrypted";
    else {
      if (filename != null) {
        result = filename;
      } else {
        // Falls back to the content type as given, which may be null.
        if (name != null)
          result = name;
        else
          result = contentType;
      }
    }

    // verified is only read here, adding the VERIFIED marker when true.
    if (isVerified()) {
      result += " VERIFIED";
    }
    result += " ";

    // Size-String
    if (size > 0) {
      String ssize;
      // Integer division rounds down: 1500 gives 1 KB and 3000000 gives 2 MB; with both spaces the
      // text reads e.g. "a.pdf  1 KB".
      if (size < 1024) {
        ssize = size + " Bytes";
      }
      else if (size < 1048576) {
        ssize = (size / 1024) + " KB";
      }
      else {
        ssize = (size / 1048576) + " MB";
      }
      result += " " + ssize;
    }
    return result;
  }

}
