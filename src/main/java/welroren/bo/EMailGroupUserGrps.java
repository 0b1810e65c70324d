/*
 * Links an e-mail group to a generic user group as an access association keyed by both ids.
 * getSource returns the e-mail group object and getTarget the user group object, while only the
 * two ids are listed as attributes.
 */
package welroren.bo;

import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.BusinessObject;
import welroren.user.bo.GenericUserGroupMapping;

public class EMailGroupUserGrps extends AccessAssociation implements GenericUserGroupMapping {
  
  private static final long serialVersionUID = 20210921001L;

  /**
   * The ids and their objects are separate fields, so setting an id does not fill the matching
   * object that getSource or getTarget returns.
   */
  private Long eMailGroupId;
  private EMailGroup eMailGroup;
  private Long genericUserGroupId;
  private GenericUserGroup genericUserGroup;
  
  private static final String[] attributeNames = new String[] {
      "eMailGroupId",
      "genericUserGroupId",
    };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "eMailGroupId,genericUserGroupId";
	}

  @Override
  public BusinessObject getSource() {
    return getEMailGroup();
  }

  @Override
  public BusinessObject getTarget() {
    return getGenericUserGroup();
  }

  public void setEMailGroupId(Long eMailGroupId) {
    this.eMailGroupId = eMailGroupId;
  }

  public EMailGroup getEMailGroup() {
    return eMailGroup;
  }

  @Override
  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }
  
  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

  public GenericUserGroup getGenericUserGroup() {
    return genericUserGroup;
  }
  
}
