/*
 * Records that a contact directory is shared with a user id or an organization, with allowAdd and
 * allowEdit flags and its creator. validate requires the directory id and both flags after the
 * inherited checks. Neither share target is checked by this class, so both may be null here.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ContactDirShare extends BusinessObject {
	private static final long serialVersionUID = 20250613001L;

	private Long contactDirectoryId;
	private Long sharedWithUserIdId;
	private Long sharedWithOrgId;
	private Boolean allowAdd;
	private Boolean allowEdit;
	/**
	 * Declared here with its own accessors, and createdBy is also one of the attribute names.
	 */
	private Long createdBy;
	
	private static final String[] attributeNames =
			new String[] {
					"contactDirectoryId","sharedWithUserIdId","sharedWithOrgId","allowAdd","allowEdit",
					"dateCreated","createdBy"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * allowAdd and allowEdit are read straight from their fields; being Boolean wrappers they can
	 * be null, and null is what checkNotNull guards.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("contactDirectoryId", getContactDirectoryId());
		checkNotNull("allowAdd", allowAdd);
		checkNotNull("allowEdit", allowEdit);
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public void setSharedWithUserIdId(Long sharedWithUserIdId) {
		this.sharedWithUserIdId = sharedWithUserIdId;
	}

	public void setSharedWithOrgId(Long sharedWithOrgId) {
		this.sharedWithOrgId = sharedWithOrgId;
	}

	public Boolean getAllowAdd() {
		return allowAdd;
	}

	public void setAllowAdd(Boolean allowAdd) {
		this.allowAdd = allowAdd;
	}

	public Boolean getAllowEdit() {
		return allowEdit;
	}

	public void setAllowEdit(Boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
}
