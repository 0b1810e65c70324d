/*
 * Stores one allowed value for a person data type: the type id and the choice text. validate
 * requires the type id and a choice within 255 characters; it does not reject the same choice
 * stored twice for one type.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * One allowed value of a person data type with a fixed list of choices.
 */
public class PersonDataChoice extends Entity {
	private static final long serialVersionUID = 20261217013L;

	private static final String[] attributeNames = {
		"personDataTypeId",
		"choice",
	};

	private Long personDataTypeId;
	private String choice;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("personDataTypeId", getPersonDataTypeId());
		checkRequiredLength("choice", getChoice(), 255);
	}

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}
}
