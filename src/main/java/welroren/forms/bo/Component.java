/*
 * Form component record with a type string; its name and description come from BusinessObject and
 * are only read here.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A reusable form component.
 */
public class Component extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "description",
    "componentType"
  };

  private String componentType;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  /**
   * Returns the inherited description field; this class declares no setter for it.
   */
  public String getDescription()
  {
    return description;
  }

  public String getComponentType()
  {
    return componentType;
  }

  public void setComponentType(String componentType)
  {
    this.componentType = componentType;
  }
}
