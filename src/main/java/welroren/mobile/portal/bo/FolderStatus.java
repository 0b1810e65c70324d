package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class FolderStatus extends BusinessObject {

	private static final long serialVersionUID=20250818001L;

	/**
	 * Name has no field here. The inherited name accessors supply it, and validate requires it.
	 */
	private static final String[] attributeNames={
		"portalFolderId","parentFolderId","Name","statusChangeBy","statusChangeDate","changedElemId",
		"ChangeTypeId","ChangeDetail"};

	private Long portalFolderId;		// the id of this folder
	private Long parentFolderId;		// the parent folderId of this folder
	/**
	 * statusChangeBy is a Long, the id of whoever made the change.
	 */
	private Long statusChangeBy;		// the most recent change by
	private Date statusChangeDate;		// the most recent statusChangeDate
	private Long changedElemId;			// the most recent changedElemId
	private Long changeTypeId;			// the most recent statusChangeType
	private String changeDetail;		// most recent statusChangeDetails

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		// A folder status row is not identified by an id of its own.
		return false;
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// portalFolderId, name (at most 255 characters), statusChangeDate and changeTypeId are
		// required. parentFolderId, statusChangeBy, changedElemId and changeDetail may stay null.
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
	 * Sets the current parent folder ID
	 * @param parentFolderId the parent folder ID
	 */
	public void setParentFolderId(Long parentFolderId) {
		this.parentFolderId=parentFolderId;
	}

	/**
	 * Sets the current statusChangeBy
	 * @param statusChangeBy the most recent statusChangeBy
	 */
	public void setStatusChangeBy(Long statusChangeBy) {
		// This is set only. This class has no getter for statusChangeBy.
		this.statusChangeBy=statusChangeBy;
	}

	/**
	 * @return the most recent statusChangeDate
	 */
	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	/**
	 * Set the most recent statusChangeDate
	 * @param statusChangeDate the most recent statusChangeDate
	 */
	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate=statusChangeDate;
	}

	/**
	 * Sets the current changedElemId
	 * @param changedElemId the most recent changedElemId
	 */
	public void setChangedElemId(Long changedElemId) {
		this.changedElemId=changedElemId;
	}

	/**
	 * @return the most recent statusChangeType
	 */
	public Long getChangeTypeId() {
		return changeTypeId;
	}

	/**
	 * Set the most recent statusChangeType
	 * @param changeTypeId the most recent statusChangeType
	 */
	public void setChangeTypeId(Long changeTypeId) {
		this.changeTypeId=changeTypeId;
	}

	/**
	 * Sets the most recent change details.
	 * @param changeDetail the change details
	 */
	public void setChangeDetail(String changeDetail) {
		this.changeDetail=changeDetail;
	}

	public Long getParentFolderId() {
		return parentFolderId;
	}

	public Long getStatusChangeBy() {
		return statusChangeBy;
	}

	public Long getChangedElemId() {
		return changedElemId;
	}

	public String getChangeDetail() {
		return changeDetail;
	}
}
