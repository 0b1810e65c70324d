/*
 * Names a group inside a contact directory; the group id is the inherited id, read through
 * getGroupId. validate requires the directory id and a name of up to 255 characters.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ContactDirGroup extends BusinessObject {
	private static final long serialVersionUID = 20250616002L;

	private Long contactDirectoryId;
	private String name;
	
	/**
	 * allMustSign and the four audit names have no field in this class.
	 */
	private static final String[] attributeNames =
			new String[] {
					"contactDirectoryId","name","allMustSign","dateCreated","dateChanged",
					"createdBy","modifiedBy"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("contactDirectoryId", getContactDirectoryId());
		checkRequiredLength("name", getName(), 255);
	}
	
	public Long getGroupId() {
		return getId();
	}
	@Deprecated
	public void setGroupId(Long id) {
		setId(id);
	}


	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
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
}
