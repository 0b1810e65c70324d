package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This class helps checking an uploaded logo for known "bad" byte array patterns.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LogoValidator {

  /** The UTF-8 encoded bytes of an opening {@code <script} tag. */
  private static final byte[] scriptTag = "<script".getBytes(StandardCharsets.UTF_8);

  /** Matches an event handler attribute such as {@code onload=} in lower-cased markup. */
  private static final Pattern eventHandlerAttribute = Pattern.compile("[\\s/\"']on[a-z]+\\s*=");

  /**
   * Checks whether the data is an SVG image which does not contain an opening script tag (in any letter case)
   * or an event handler attribute.
   *
   * @param imageDataBytes The byte array containing the image data which should get verified.
   *
   * @return {@code true}, if the data is an SVG image without a script tag, and {@code false} otherwise.
   */
  public static boolean isScriptFree(byte[] imageDataBytes) {
    if (StringUtil.isSvg(imageDataBytes, null)) {
      String lowerSvg = new String(imageDataBytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
      int idx = ArrayUtils.indexOfBytes(scriptTag, lowerSvg.getBytes(StandardCharsets.UTF_8));

      return idx < 0 && !eventHandlerAttribute.matcher(lowerSvg).find();
    }

    return false;
  }

  /**
   * May throw a {@link RestException}, if the uploaded file is of an unsupported type.
   */
  public static void validateLogo(HttpContent logoData) throws RestException {
    if (isAllowedLogo(logoData.getData()))
      return;

    String mimeType = MimeUtil.getMimeType(logoData.getFileName());

    // Icons are accepted based on the MIME type of the file name.
    if ("image/x-icon".equals(mimeType))
      return;

    throw new RestException("Uploaded logo is of an unsupported type.", 400);
  }

  /**
   * May throw a {@link RestException}, if the uploaded data is of an unsupported type.
   */
  public static void validateLogoData(byte[] logoData) throws RestException {
    if (isAllowedLogo(logoData))
      return;

    throw new RestException("Uploaded logo is of an unsupported type.", 400);
  }

  /**
   * Returns {@code true}, if the data is an image of one of the accepted types or an SVG image without script tag;
   * false otherwise.
   */
  private static boolean isAllowedLogo(byte[] logoData) {
    if (Base64Codec.isImageOfType(logoData, new int[] { 1, 3, 2 }))
      return true;

    if (isScriptFree(logoData))
      return true;

    return false;
  }
}
