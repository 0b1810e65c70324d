/*
 * Converts between the stored view settings record and PortfolioViewSettings in both directions.
 */
package welroren.secsignerext;

import welroren.secpki.bo.PFViewSettings;

public class PortfolioViewSettingsMapper {

  /**
   * An unknown view type key makes QrCodeViewType.fromKey throw IllegalArgumentException. A null
   * title or null details become empty Optionals.
   */
  public static PortfolioViewSettings toPortfolioViewSettings(PFViewSettings pfViewSettings) {
    return new PortfolioViewSettings(
      pfViewSettings.getId(),
      pfViewSettings.getPortfolioId(),
      pfViewSettings.getCreatedDate(),
      QrCodeViewType.fromKey(pfViewSettings.getViewTypeKey()),
      pfViewSettings.getPublicAccessible(),
      java.util.Optional.ofNullable(pfViewSettings.getTitle()),
      java.util.Optional.ofNullable(pfViewSettings.getDetails()),
      pfViewSettings.getGeneralInfoVisible(),
      pfViewSettings.getSignatoriesVisible(),
      pfViewSettings.isPreviewVisible(),
      pfViewSettings.getDownloadVisible(),
      pfViewSettings.getShareVisible()
    );
  }

  /**
   * Flags are written through the is-getters, so null flags are stored as false, and an empty
   * title or empty details are stored as empty strings. The type is always TEMPLATE. Only the
   * general info, signatories, download and share item flags are written.
   */
  public static PFViewSettings toPortfolioView(PortfolioViewSettings view) {
    final PFViewSettings settings = new PFViewSettings();
    settings.setId(view.getId());
    settings.setPortfolioId(view.getPortfolioId());
    settings.setCreatedDate(view.getCreatedDate());
    settings.setViewTypeKey(view.getViewType().getKey());
    settings.setType("TEMPLATE");
    settings.setPublicAccessible(view.isPublicAccessible());
    settings.setGeneralInfoVisible(view.isGeneralInfoVisible());
    settings.setSignatoriesVisible(view.isSignatoriesVisible());
    settings.setDownloadVisible(view.isDownloadVisible());
    settings.setShareVisible(view.isShareVisible());
    settings.setTitle(view.getTitle().orElse(""));
    settings.setDetails(view.getDetails().orElse(""));
    return settings;
  }
}
