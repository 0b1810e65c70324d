/*
 * Names the public and internal QR code view types with the key strings used to store them.
 */
package welroren.secsignerext;

public enum QrCodeViewType {
  QRCODE_PUBLIC_VIEW("qrcode_public_view"),
  QRCODE_INTERNAL_VIEW("qrcode_internal_view");

  private final String key;

  QrCodeViewType(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * Searches the constants in turn, and a null or unmatched key throws IllegalArgumentException.
   */
  public static QrCodeViewType fromKey(String key) {
    for (QrCodeViewType viewType : QrCodeViewType.values()) {
      if (viewType.key.equals(key)) {
        return viewType;
      }
    }
    throw new IllegalArgumentException("Unknown key: " + key);
  }
}
