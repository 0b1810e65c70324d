/*
 * Holds a text of an organisation's theme in one language, with ids that tie it to a position, a
 * primary and a secondary text, a text and a link. Two maps carry the translations of the text and
 * of its link. Neither map appears among the attribute names that defAttributes returns, while
 * every other field does, along with the inherited name.
 */
package welroren.bo;

import java.util.Map;
import welroren.secsignerext.BusinessObject;

/**
 * A text of an organisation theme, with its translations.
 */
public class OrgThemeText extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "languageCode",
    "linkId",
    "linkTextId",
    "name",
    "positionId",
    "primaryTextId",
    "secondaryTextId",
    "textId",
    "orgId"
  };

  private String languageCode;
  private Long linkId;
  private Long linkTextId;
  /**
   * The map is stored and returned as the same reference, with no copy and no check of its keys,
   * so later changes a caller makes to it show up here; translations works the same way.
   */
  private Map<String, String> linkTranslations;
  /**
   * An Integer, while every other id here is a Long; null means no position was set.
   */
  private Integer positionId;
  private Long primaryTextId;
  private Long secondaryTextId;
  private Long textId;
  private Map<String, String> translations;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getLanguageCode()
  {
    return languageCode;
  }

  public void setLanguageCode(String languageCode)
  {
    this.languageCode = languageCode;
  }

  public Long getLinkId()
  {
    return linkId;
  }

  public void setLinkId(Long linkId)
  {
    this.linkId = linkId;
  }

  public Long getLinkTextId()
  {
    return linkTextId;
  }

  public void setLinkTextId(Long linkTextId)
  {
    this.linkTextId = linkTextId;
  }

  public Map<String, String> getLinkTranslations()
  {
    return linkTranslations;
  }

  public void setLinkTranslations(Map<String, String> linkTranslations)
  {
    this.linkTranslations = linkTranslations;
  }

  public Integer getPositionId()
  {
    return positionId;
  }

  public void setPositionId(Integer positionId)
  {
    this.positionId = positionId;
  }

  public Long getPrimaryTextId()
  {
    return primaryTextId;
  }

  public void setPrimaryTextId(Long primaryTextId)
  {
    this.primaryTextId = primaryTextId;
  }

  public Long getSecondaryTextId()
  {
    return secondaryTextId;
  }

  public void setSecondaryTextId(Long secondaryTextId)
  {
    this.secondaryTextId = secondaryTextId;
  }

  public Long getTextId()
  {
    return textId;
  }

  public void setTextId(Long textId)
  {
    this.textId = textId;
  }

  public Map<String, String> getTranslations()
  {
    return translations;
  }

  public void setTranslations(Map<String, String> translations)
  {
    this.translations = translations;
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
