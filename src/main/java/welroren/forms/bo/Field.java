/*
 * Field definition record that points to a data type and an organisation by id and carries a
 * free-form field type string. These three are listed as attributes for the inherited
 * BusinessObject handling.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A field definition of forms.
 */
public class Field extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Unlike most sibling records, name is not among these attributes; only the two ids and the type
   * declared here are listed.
   */
  private static final String[] attributeNames = {
    "dataTypeId",
    "fieldType",
    "orgId"
  };

  private Long dataTypeId;
  private String fieldType;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getDataTypeId()
  {
    return dataTypeId;
  }

  public void setDataTypeId(Long dataTypeId)
  {
    this.dataTypeId = dataTypeId;
  }

  public String getFieldType()
  {
    return fieldType;
  }

  public void setFieldType(String fieldType)
  {
    this.fieldType = fieldType;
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
