/*
 * One column entry of a permalink configuration: the column name, index, alias and mandatory
 * marker, tied to its configuration by permalinkConfId. It is keyed by the pair of configuration
 * id and column name, and both identity checks return false.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class PermalinkConfItem extends BusinessObject {

	private static final long serialVersionUID = 20241002001L;

	private static final String[] attributeNames = { "permalinkConfId", "columnName", "columnIndex", "columnAlias", "mandatoryColumn" };

	private Long permalinkConfId;
	private String columnName;
	/**
	 * columnIndex and mandatoryColumn are Strings, so no numeric or boolean check happens here;
	 * any text is kept as given.
	 */
	private String columnIndex;
	private String columnAlias;
	private String mandatoryColumn;

	
	/**
	 * The key names are joined by a comma with no space, in the same form as the other composite
	 * keys.
	 */
	@Override
	public String getIdName() {
		return "permalinkConfId,columnName";
	}	

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	
	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(String columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getMandatoryColumn() {
		return mandatoryColumn;
	}

	public void setMandatoryColumn(String mandatoryColumn) {
		this.mandatoryColumn = mandatoryColumn;
	}
}
