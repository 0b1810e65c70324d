/*
 * Stores one SAML attribute name format as a persistable entity with a name, a description and a
 * record id.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A name format of SAML attributes.
 */
public class SamlAttrFrmtType extends Entity {
	private static final long serialVersionUID = 20261217077L;

	/**
	 * name and description have no field here; they come from the Entity base class.
	 */
	private static final String[] attributeNames = {
		"name",
		"description",
		"recordId",
	};

	private Long recordId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Only recordId is checked here, for non-null; this method runs no checks on name or
		// description.
		super.validate();
		checkNotNull("recordId", getRecordId());
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}
}
