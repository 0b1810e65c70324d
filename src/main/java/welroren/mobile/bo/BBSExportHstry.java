/*
 * Records one export of a user's data: the user id, the moment of export and an optional export
 * type, all read and written through getters and setters. validate extends the inherited check by
 * requiring the user id and the date, and leaves exportTypeId free to stay null.
 */
package welroren.mobile.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An export of a user's data to the BBS system.
 */
public class BBSExportHstry extends Entity {
	private static final long serialVersionUID = 20261217095L;

	private static final String[] attributeNames = {
		"userIdId",
		"exportDate",
		"exportTypeId",
	};

	private Long userIdId;
	private Date exportDate;
	/**
	 * Not checked in validate, so a record may be saved without a type.
	 */
	private Long exportTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkNotNull("exportDate", getExportDate());
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public Long getExportTypeId() {
		return exportTypeId;
	}

	public void setExportTypeId(Long exportTypeId) {
		this.exportTypeId = exportTypeId;
	}
}
