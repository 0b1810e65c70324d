/*
 * Holds the translation of one text into one language: textId names the text, languageId the
 * language, and text the translated string. A text translated into several languages therefore
 * needs one of these records per language.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The translation of a text into one language.
 */
public class SecTranslation extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "languageId",
    "text",
    "textId"
  };

  private Long languageId;
  private String text;
  private Long textId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getLanguageId()
  {
    return languageId;
  }

  public void setLanguageId(Long languageId)
  {
    this.languageId = languageId;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public Long getTextId()
  {
    return textId;
  }

  public void setTextId(Long textId)
  {
    this.textId = textId;
  }
}
