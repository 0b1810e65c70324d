/*
 * Holds the display options of a portfolio view as nullable fields with plain accessors, and
 * reports the attribute names through defAttributes. The visibility options are Boolean wrappers,
 * so each can be null, false or true. Only previewVisible has an is reader that turns null into
 * false. portfolioId ties the settings to a portfolio by number alone.
 */
package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The view of a portfolio that is shared by link or QR code.
 */
public class PFViewSettings extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "createdDate",
    "details",
    "downloadVisible",
    "generalInfoVisible",
    "portfolioId",
    "publicAccessible",
    "shareVisible",
    "signatoriesVisible",
    "title",
    "viewType",
    "previewVisible",
    "type",
    "viewTypeKey"
  };

  /**
   * Free text stored as given.
   */
  private String details;
  private Boolean downloadVisible;
  private Boolean generalInfoVisible;
  private Long portfolioId;
  /**
   * getPublicAccessible returns null rather than false when unset, so a check that unboxes it
   * throws NullPointerException.
   */
  private Boolean publicAccessible;
  private Boolean shareVisible;
  private Boolean signatoriesVisible;
  private String title;
  /**
   * viewType, type and viewTypeKey are three separate Strings, and setting one never changes the
   * others.
   */
  private String viewType;
  private Boolean previewVisible;
  private String type;
  private String viewTypeKey;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array, not a copy.
    return attributeNames;
  }

  public String getDetails()
  {
    return details;
  }

  public void setDetails(String details)
  {
    this.details = details;
  }

  public Boolean getDownloadVisible()
  {
    return downloadVisible;
  }

  public void setDownloadVisible(Boolean downloadVisible)
  {
    this.downloadVisible = downloadVisible;
  }

  public Boolean getGeneralInfoVisible()
  {
    return generalInfoVisible;
  }

  public void setGeneralInfoVisible(Boolean generalInfoVisible)
  {
    this.generalInfoVisible = generalInfoVisible;
  }

  public Long getPortfolioId()
  {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }

  public Boolean getPublicAccessible()
  {
    return publicAccessible;
  }

  public void setPublicAccessible(Boolean publicAccessible)
  {
    this.publicAccessible = publicAccessible;
  }

  public Boolean getShareVisible()
  {
    return shareVisible;
  }

  public void setShareVisible(Boolean shareVisible)
  {
    this.shareVisible = shareVisible;
  }

  public Boolean getSignatoriesVisible()
  {
    return signatoriesVisible;
  }

  public void setSignatoriesVisible(Boolean signatoriesVisible)
  {
    this.signatoriesVisible = signatoriesVisible;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getViewType()
  {
    return viewType;
  }

  public void setViewType(String viewType)
  {
    this.viewType = viewType;
  }

  public Boolean getPreviewVisible()
  {
    return previewVisible;
  }

  /**
   * Only Boolean.TRUE gives true. A previewVisible that was never set gives false here, while
   * getPreviewVisible gives null.
   */
  public boolean isPreviewVisible()
  {
    return Boolean.TRUE.equals(previewVisible);
  }

  public void setPreviewVisible(Boolean previewVisible)
  {
    this.previewVisible = previewVisible;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getViewTypeKey()
  {
    return viewTypeKey;
  }

  public void setViewTypeKey(String viewTypeKey)
  {
    this.viewTypeKey = viewTypeKey;
  }
}
