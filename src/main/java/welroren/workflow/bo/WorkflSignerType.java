/*
 * Describes a signer type by an Integer typeCode plus inherited attributes, and gives
 * BusinessObject "name" and "typeCode" as its attribute names through defAttributes.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of workflow signer (user, group, external person).
 */
public class WorkflSignerType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "typeCode"
  };

  private Integer typeCode;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Integer getTypeCode()
  {
    return typeCode;
  }

  public void setTypeCode(Integer typeCode)
  {
    this.typeCode = typeCode;
  }
}
