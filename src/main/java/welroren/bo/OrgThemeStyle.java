/*
 * Holds a text style of an organisation's theme: colour, font size and font weight, all as
 * strings, keyed by styleName and orgId. getName is overridden to return styleName, so code asking
 * this object for its name gets the style name. "name" is not among its attribute names.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A style (colour, font size and weight) of an organisation theme.
 */
public class OrgThemeStyle extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "color",
    "fontSize",
    "fontWeight",
    "orgId",
    "styleName"
  };

  private String color;
  private String fontSize;
  private String fontWeight;
  private Long orgId;
  private String styleName;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getColor()
  {
    return color;
  }

  public void setColor(String color)
  {
    this.color = color;
  }

  public String getFontSize()
  {
    return fontSize;
  }

  public void setFontSize(String fontSize)
  {
    this.fontSize = fontSize;
  }

  public String getFontWeight()
  {
    return fontWeight;
  }

  public void setFontWeight(String fontWeight)
  {
    this.fontWeight = fontWeight;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getStyleName()
  {
    return styleName;
  }

  public void setStyleName(String styleName)
  {
    this.styleName = styleName;
  }

  /** The name of a style is its style name. */
  @Override
  public String getName()
  {
    // Whatever name the base class may hold is ignored. With styleName "heading" this returns
    // "heading", and with styleName null it returns null.
    return styleName;
  }
}
