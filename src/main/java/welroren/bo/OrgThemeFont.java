/*
 * Holds a font of an organisation's theme as raw bytes, with its style, weight, type and owning
 * orgId. Two separate byte arrays, fontFile and data, each have their own getter and setter, and
 * neither is validated here. fontWeight is an Integer here, unlike the String weight in
 * OrgThemeStyle.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A font of an organisation theme.
 */
public class OrgThemeFont extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "fontFile",
    "fontStyle",
    "fontWeight",
    "name",
    "data",
    "description",
    "fontType",
    "orgId"
  };

  /**
   * The getter and setter pass the array reference itself with no copy, so writing into the array
   * later changes what this object holds; data behaves the same way.
   */
  private byte[] fontFile;
  private String fontStyle;
  private Integer fontWeight;
  private byte[] data;
  private String fontType;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getFontFile()
  {
    return fontFile;
  }

  public void setFontFile(byte[] fontFile)
  {
    this.fontFile = fontFile;
  }

  public String getFontStyle()
  {
    return fontStyle;
  }

  public void setFontStyle(String fontStyle)
  {
    this.fontStyle = fontStyle;
  }

  public Integer getFontWeight()
  {
    return fontWeight;
  }

  public void setFontWeight(Integer fontWeight)
  {
    this.fontWeight = fontWeight;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

  public String getDescription()
  {
    return description;
  }

  public String getFontType()
  {
    return fontType;
  }

  public void setFontType(String fontType)
  {
    this.fontType = fontType;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }
}
