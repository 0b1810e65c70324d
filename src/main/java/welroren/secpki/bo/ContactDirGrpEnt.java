/*
 * Links one contact-directory group to one contact entry by their two ids, with creation audit
 * names. It reports neither simple nor general identity, getIdName returns both key names in one
 * string, and validate requires both ids after the inherited checks.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ContactDirGrpEnt extends BusinessObject {
	private static final long serialVersionUID = 20250616001L;

	private Long contactDirGroupId;
	private Long contactDirEntryId;

	private static final String[] attributeNames =
			new String[] {
					"contactDirGroupId","contactDirEntryId","dateCreated","createdBy"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("contactDirGroupId", getContactDirGroupId());
		checkNotNull("contactDirEntryId", getContactDirEntryId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	/**
	 * The two key names are joined by a comma and a space, not by a comma alone as in
	 * EmailRecipient.
	 */
	@Override
	public String getIdName() {
		return "contactDirGroupId, contactDirEntryId";
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public Long getContactDirEntryId() {
		return contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId) {
		this.contactDirEntryId = contactDirEntryId;
	}
}
