/*
 * Holds one value of an extra person data type for a person, with its creator and creation date.
 * validate requires the person id and the type id and caps the content at 1024 characters. The
 * type name travels alongside the value but is not one of the listed attributes.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A value of an extra person data type (customer id, employee number, ...) stored for a person.
 */
public class ExtPersonData extends Entity {
	private static final long serialVersionUID = 20261217010L;

	/**
	 * ExtPersDatShadow appends these five names after its own, so any edit to this list also
	 * changes the shadow's attribute list.
	 */
	private static final String[] attributeNames = {
		"personId",
		"personDataTypeId",
		"content",
		"createdBy",
		"dateCreated",
	};

	private Long personId;
	private Long personDataTypeId;
	private String content;
	private Long createdBy;
	private Date dateCreated;
	/**
	 * Not in attributeNames and not checked by validate; it only carries the type's name next to
	 * personDataTypeId.
	 */
	private String personDataTypeName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("personId", getPersonId());
		checkNotNull("personDataTypeId", getPersonDataTypeId());
		// The content limit is 1024 characters; personDataTypeName and the creation fields are not
		// checked here.
		checkMaxLength("content", getContent(), 1024);
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getPersonDataTypeName() {
		return personDataTypeName;
	}

	public void setPersonDataTypeName(String personDataTypeName) {
		this.personDataTypeName = personDataTypeName;
	}
}
