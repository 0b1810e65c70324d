/*
 * Holds one organization-scoped settings entry whose value is kept as a String. Both setValue
 * overloads write that same field, and defAttributes returns the fixed attribute-name list.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.OrgScoped;

/**
 * A workflow settings record.
 */
public class WorkflowSettings extends BusinessObject implements OrgScoped
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "value",
    "orgId"
  };

  private String value;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public void setValue(Object value)
  {
    // Non-String values are stored in their toString form, so an Integer 5 becomes "5"; null stays
    // null.
    this.value = value == null ? null : value.toString();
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
