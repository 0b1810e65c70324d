/*
 * Converts QR code views to and from their stored record form, serializing the details map to JSON
 * and parsing it back.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

public class QrCodeViewMapper {
  public static QRCodeView toQrCodeView(final @NotNull QrCodeView qrCodeView) {
    QRCodeView retVal = new QRCodeView();
    retVal.setId(qrCodeView.getId());
    // The key is stored in its toString form and read back through the QrCodeKey constructor.
    retVal.setKey(qrCodeView.getOwner().toString());
    retVal.setTitle(qrCodeView.getTitle());
    retVal.setViewType(qrCodeView.getViewType().name());
    retVal.setVersion(qrCodeView.getVersion().name());
    retVal.setDetails(JsonWriter.toJson(qrCodeView.getDetails()));
    return retVal;
  }

  /**
   * Every stored record is rebuilt as a PortfolioView. An unknown version name makes
   * ViewVersion.valueOf throw IllegalArgumentException.
   */
  public static QrCodeView fromQrCodeView(
    final @NotNull QRCodeView qrCodeView
  ) throws JsonParseException { //NOSONAR
    return new PortfolioView(
      new QrCodeKey(qrCodeView.getKey()),
      qrCodeView.getId(),
      ViewVersion.valueOf(qrCodeView.getVersion()),
      qrCodeView.getTitle(),
      JsonParser.parse(qrCodeView.getDetails()).asMap()
    );
  }
}
