/*
 * Carries five String attributes of a QR code view (key, title, version, viewType and details)
 * with plain accessors, and lists them in that order through defAttributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A qr code view record.
 */
public class QRCodeView extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "key",
    "title",
    "version",
    "viewType",
    "details"
  };

  private String key;
  private String title;
  /**
   * Held as text. This class neither parses nor compares versions.
   */
  private String version;
  private String viewType;
  private String details;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself.
    return attributeNames;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getViewType()
  {
    return viewType;
  }

  public void setViewType(String viewType)
  {
    this.viewType = viewType;
  }

  public String getDetails()
  {
    return details;
  }

  public void setDetails(String details)
  {
    this.details = details;
  }
}
