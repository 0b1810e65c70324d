/*
 * Holds the display settings of one public or internal QR code view of a portfolio: whether it is
 * publicly accessible, its optional title and details, and which items are visible. All fields are
 * final. withSettings returns a modified copy, and isChanged compares a requested set of choices
 * with the stored ones, so a caller can check first and copy only when something differs. Boolean
 * fields may hold null when loaded from storage, and the is-getters read null as false.
 */
package welroren.secsignerext;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class PortfolioViewSettings {
  private final Long id;
  private final Long portfolioId;
  private final Date createdDate;
  private final QrCodeViewType viewType;
  private final Boolean publicAccessible;

  private final Optional<String> title;
  private final Optional<String> details;
  private final Boolean generalInfoVisible;
  private final Boolean signatoriesVisible;
  private final Boolean previewVisible;
  private final Boolean downloadVisible;
  private final Boolean shareVisible;

  /**
   * Default settings for a new, unsaved view: no id or creation date, not accessible, every item
   * hidden, and no title or details.
   */
  public PortfolioViewSettings(
    final Long portfolioIdParam,final QrCodeViewType viewTypeParam)
  {
    this.id = null;
    this.createdDate = null;
    this.portfolioId = portfolioIdParam;
    this.viewType = viewTypeParam;
    this.publicAccessible = FALSE;
    this.generalInfoVisible = FALSE;
    this.signatoriesVisible = FALSE;
    this.downloadVisible = FALSE;
    this.previewVisible = FALSE;
    this.shareVisible = FALSE;
    this.details = Optional.empty();
    this.title = Optional.empty();
  }

  public PortfolioViewSettings(
    final Long idParam,
    final Long portfolioIdParam,
    final Date createdDateParam,
    final QrCodeViewType viewTypeParam,
    final Boolean visibleParam,
    Optional<String> titleParam, Optional<String> detailsParam,
    final Boolean generalInfoVisibleParam,
    final Boolean signatoriesVisibleParam,
    final Boolean previewVisibleParam,
    Boolean downloadVisibleParam,
    Boolean shareVisibleParam) {
    super();
    this.id = idParam;
    this.portfolioId = portfolioIdParam;
    this.createdDate = createdDateParam;
    this.viewType = viewTypeParam;
    this.publicAccessible = visibleParam;
    this.generalInfoVisible = generalInfoVisibleParam;
    this.signatoriesVisible = signatoriesVisibleParam;
    this.previewVisible = previewVisibleParam;
    this.downloadVisible = downloadVisibleParam;
    this.shareVisible = shareVisibleParam;
    this.details = detailsParam;
    this.title = titleParam;
  }

  public QrCodeViewType getViewType() {
    return viewType;
  }

  public Date getCreatedDate() {
    return this.createdDate;
  }

  public boolean isPublicAccessible() {
    return TRUE.equals(this.publicAccessible);
  }

  public Optional<String> getTitle() {
    return title;
  }

  public Optional<String> getDetails() {
    return details;
  }

  public boolean isGeneralInfoVisible() {
    return TRUE.equals(this.generalInfoVisible);
  }

  public boolean isSignatoriesVisible() {
    return TRUE.equals(this.signatoriesVisible);
  }

  public boolean isPreviewVisible() {
    return TRUE.equals(this.previewVisible);
  }

  public boolean isDownloadVisible() {
    return TRUE.equals(this.downloadVisible);
  }

  public boolean isShareVisible() {
    return TRUE.equals(this.shareVisible);
  }

  public Long getId() {
    return id;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  /**
   * Builds the list in the fixed order general info, signatories, download, share, and the preview
   * flag has no item type here. For example, with signatories and share visible the result is
   * [SIGNATORIES, SHARE_PORTFOLIO_VIEW].
   */
  public List<PortfolioViewItemType> getVisibleItemTypes() {
    List<PortfolioViewItemType> result = new ArrayList<>();
    if (generalInfoVisible) result.add(PortfolioViewItemType.GENERAL_INFO);
    if (signatoriesVisible) result.add(PortfolioViewItemType.SIGNATORIES);
    if (downloadVisible) result.add(PortfolioViewItemType.DOWNLOAD_DOCUMENT);
    if (shareVisible) result.add(PortfolioViewItemType.SHARE_PORTFOLIO_VIEW);
    return result;
  }

  /**
   * True when accessibility, the visible items, the title or the details differ. The item lists
   * are compared with List.equals, which is order-sensitive, so the argument must follow the order
   * of getVisibleItemTypes. Otherwise an unchanged selection counts as changed.
   */
  public boolean isChanged(
    final boolean isPublic, final List<PortfolioViewItemType> itemTypes,
    Optional<String> escapedTitle, Optional<String> escapedDetails) {
    List<PortfolioViewItemType> visibleItemTypes = this.getVisibleItemTypes();

    return isPublic != this.publicAccessible
           || ! visibleItemTypes.equals(itemTypes)
           || ! this.title.equals(escapedTitle)
           || ! this.details.equals(escapedDetails);

  }

  /**
   * Keeps the id, portfolio, creation date, view type and preview flag, and takes the rest from
   * the arguments. Each item flag is true when the list contains that type, so order and
   * duplicates in the list do not matter here.
   */
  public PortfolioViewSettings withSettings(final boolean isPublic, final List<PortfolioViewItemType> itemTypes, Optional<String> escapedTitle, Optional<String> escapedDetails) {

    Boolean generalInfoItemType = itemTypes.contains(PortfolioViewItemType.GENERAL_INFO);
    Boolean signatoriesItemType = itemTypes.contains(PortfolioViewItemType.SIGNATORIES);
    Boolean documentItemType = itemTypes.contains(PortfolioViewItemType.DOWNLOAD_DOCUMENT);
    Boolean shareItemType = itemTypes.contains(PortfolioViewItemType.SHARE_PORTFOLIO_VIEW);

    return new PortfolioViewSettings(
      this.id,
      this.portfolioId,
      this.createdDate,
      this.viewType,
      isPublic,
      escapedTitle,
      escapedDetails,
      generalInfoItemType,
      signatoriesItemType,
      this.previewVisible,
      documentItemType,
      shareItemType);

  }
}
