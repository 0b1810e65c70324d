/*
 * Dashboard position record with an Integer id and an inherited description, keyed by
 * dashbrdPositionId; it defines no validate of its own and reports itself as neither identifiable
 * nor simply identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * BO class for dashboard position
 * 
 */
public class DashbrdPosition extends BusinessObject {
	
	private static final long serialVersionUID = 20240208001L;

	private static final String[] attributeNames = new String[] {
		"dashbrdPositionId",
		"description",
	};
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  @Override
  public boolean isIdentifiable() {
    return false;
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  /**
   * Returns the same name as the attribute and the field below.
   */
  @Override
  public String getIdName() {
    return "dashbrdPositionId";
  }
 
  private Integer dashbrdPositionId;

  public Integer getDashbrdPositionId() {
    return dashbrdPositionId;
  }

  public void setDashbrdPositionId(Integer dashbrdPositionId) {
    this.dashbrdPositionId = dashbrdPositionId;
  }

}
