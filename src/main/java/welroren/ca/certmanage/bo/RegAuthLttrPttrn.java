/*
 * Ties a placeholder in a PIN letter to the column that fills it, plus a value. validate, after
 * the superclass checks, requires the PIN letter id and a column name of at most 100 characters.
 * It applies only a maximum-length check of 1024 to value.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A placeholder of a PIN letter and the profile column that fills it.
 */
public class RegAuthLttrPttrn extends Entity {
	private static final long serialVersionUID = 20261217115L;

	private static final String[] attributeNames = {
		"regAuthPinLetterId",
		"column",
		"value",
	};

	private Long regAuthPinLetterId;
	private String column;
	private String value;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("regAuthPinLetterId", getRegAuthPinLetterId());
		checkRequiredLength("column", getColumn(), 100);
		// value uses checkMaxLength rather than checkRequiredLength, unlike column.
		checkMaxLength("value", getValue(), 1024);
	}

	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}

	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
