/*
 * Describes one contact directory of an organization: name, owner id and a default flag. The
 * directory id is the inherited id, read through getDirectoryId. validate requires orgId, a name
 * of up to 255 characters, ownerId and isDefault.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ContactDirectory extends BusinessObject {
	private static final long serialVersionUID = 20250625001L;

	private Long orgId;
	private String name;
	private Long ownerId;
	private Boolean isDefault;
	
	/**
	 * Carries no audit names, unlike the group and share classes.
	 */
	private static final String[] attributeNames =
			new String[] {
					"orgId","name","ownerId","isDefault"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("name", getName(), 255);
		checkNotNull("ownerId", getOwnerId());
		checkNotNull("isDefault", getIsDefault());
	}
	
	public Long getDirectoryId() {
		return getId();
	}
	/**
	 * Deprecated alias that writes the inherited id through setId.
	 */
	@Deprecated
	public void setDirectoryId(Long id) {
		setId(id);
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overrides the inherited name accessor, so code holding a BusinessObject reads this field.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}
