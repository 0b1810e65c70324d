/*
 * Organisation record whose attribute names come from defAttributes. None of those values is a
 * field declared here, and getDescription returns the inherited description field.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An organisation (tenant); organisations form a tree through parentId.
 */
public class Org extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "parentId",
    "shortName",
    "description"
  };


  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getDescription()
  {
    return description;
  }
}
