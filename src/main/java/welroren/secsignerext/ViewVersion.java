/*
 * Versions a QR code view can carry, where getDefault gives V1, the version that getUrl puts in
 * every view URL.
 */
package welroren.secsignerext;

public enum ViewVersion {
  PREVIEW,
  V1;

  public static ViewVersion getDefault() {
    return V1;
  }
}
