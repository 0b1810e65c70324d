/*
 * Describes one field of a sign-up form by the sign-up configuration it belongs to, the column it
 * fills and how it is shown and handled. SignUpConf reads mandatoryColumn and forUserName from
 * these items to list mandatory columns and the columns that build the user name, treating a null
 * flag as false.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A field of a sign-up form: the profile column it fills, its label alias and position, whether it is
 * mandatory or fixed.
 */
public class SignUpItem extends Entity {
	private static final long serialVersionUID = 20261217022L;

	private static final String[] attributeNames = {
		"signUpConfId",
		"columnName",
		"columnAlias",
		"columnIndex",
		"mandatoryColumn",
		"forUserName",
		"immutable",
		"presetValue",
	};

	private Long signUpConfId;
	private String columnName;
	private String columnAlias;
	private Integer columnIndex;
	private Boolean mandatoryColumn;
	private Boolean forUserName;
	private Boolean immutable;
	private String presetValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * After the inherited checks, signUpConfId goes to checkNotNull, columnName is required with
	 * at most 100 characters, and columnAlias and presetValue are capped at 255 and 1024;
	 * columnIndex and the three flags are not checked.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("signUpConfId", getSignUpConfId());
		checkRequiredLength("columnName", getColumnName(), 100);
		checkMaxLength("columnAlias", getColumnAlias(), 255);
		checkMaxLength("presetValue", getPresetValue(), 1024);
	}

	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}

	/**
	 * This is the value SignUpConf's two helpers collect, so it is what callers of
	 * getMandatorySignUpItems and getValueNamesOfSignUpItemsForUsername receive.
	 */
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public Integer getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(Integer columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * Nullable Boolean; only Boolean.TRUE counts the item as mandatory in
	 * SignUpConf.getMandatorySignUpItems, and null behaves like false.
	 */
	public Boolean getMandatoryColumn() {
		return mandatoryColumn;
	}

	public void setMandatoryColumn(Boolean mandatoryColumn) {
		this.mandatoryColumn = mandatoryColumn;
	}

	/**
	 * Likewise only Boolean.TRUE puts this item's column into
	 * SignUpConf.getValueNamesOfSignUpItemsForUsername.
	 */
	public Boolean getForUserName() {
		return forUserName;
	}

	public void setForUserName(Boolean forUserName) {
		this.forUserName = forUserName;
	}

	public Boolean getImmutable() {
		return immutable;
	}

	public void setImmutable(Boolean immutable) {
		this.immutable = immutable;
	}

	public String getPresetValue() {
		return presetValue;
	}

	public void setPresetValue(String presetValue) {
		this.presetValue = presetValue;
	}
}
