/*
 * Describes a language the user interface offers, as a business object whose attribute names come
 * from defAttributes. Of those names, only englishName and germanName are fields declared in this
 * class, each with a plain getter and setter.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A language the user interface offers.
 */
public class Language extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "code",
    "englishName",
    "germanName",
    "name"
  };

  private String englishName;
  private String germanName;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getEnglishName()
  {
    return englishName;
  }

  public void setEnglishName(String englishName)
  {
    this.englishName = englishName;
  }

  public String getGermanName()
  {
    return germanName;
  }

  public void setGermanName(String germanName)
  {
    this.germanName = germanName;
  }
}
