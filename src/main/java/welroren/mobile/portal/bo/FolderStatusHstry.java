package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class FolderStatusHstry extends BusinessObject {

	private static final long serialVersionUID=20250818001L;

	/**
	 * This is the same attribute list as FolderStatus, so history rows mirror the current-status
	 * columns.
	 */
	private static final String[] attributeNames={
		"portalFolderId","parentFolderId","Name","statusChangeBy","statusChangeDate","changedElemId",
		"ChangeTypeId","ChangeDetail"};

	private Long portalFolderId;		// the id of this folder
	private Long parentFolderId;		// the parent folderId of this folder
	private Long statusChangeBy;		// the most recent change by
	private Date statusChangeDate;		// the most recent statusChangeDate
	private Long changeTypeId;			// the most recent statusChangeType
	private String changeDetail;		// most recent statusChangeDetails
	private Long changedElemId;

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		// History rows carry no id of their own.
		return false;
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// The required fields match FolderStatus: folder id, inherited name of at most 255
		// characters, change date and change type.
		checkNotNull("portalFolderId",getPortalFolderId());
		checkRequiredLength("name",getName(),255);
		checkNotNull("statusChangeDate",getStatusChangeDate());
		checkNotNull("changeTypeId",getChangeTypeId());
	}

	/**
	 * Returns the persisted attribute names.
	 * @return the attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * @return the id of this folder
	 */
	public Long getPortalFolderId() {
		return portalFolderId;
	}

	/**
	 * Set the id of this folder
	 * @param portalFolderId the id of this folder
	 */
	public void setPortalFolderId(Long portalFolderId) {
		this.portalFolderId=portalFolderId;
	}

	/**
	 * The parent folder ID
	 * @return parentFolderId the parent folder ID
	 */
	public Long getParentFolderId() {
		// Null here means no parent folder was recorded for this entry.
		return parentFolderId;
	}

	/**
	 * Gets the most recent statusChangeBy
	 * @return statusChangeBy the most recent statusChangeBy
	 */
	public Long getStatusChangeBy() {
		return statusChangeBy;
	}

	/**
	 * @return the most recent statusChangeDate
	 */
	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	/**
	 * @return the most recent statusChangeType
	 */
	public Long getChangeTypeId() {
		return changeTypeId;
	}

	/**
	 * Get the change detail
	 * @return statusChangeDetail the most recent change details
	 */
	public String getChangeDetail() {
		return changeDetail;
	}

	public void setParentFolderId(Long parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public void setStatusChangeBy(Long statusChangeBy) {
		this.statusChangeBy = statusChangeBy;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public void setChangeTypeId(Long changeTypeId) {
		this.changeTypeId = changeTypeId;
	}

	public void setChangeDetail(String changeDetail) {
		this.changeDetail = changeDetail;
	}

	public Long getChangedElemId() {
		return changedElemId;
	}

	public void setChangedElemId(Long changedElemId) {
		this.changedElemId = changedElemId;
	}
}
