package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class DocStatusHstry extends BusinessObject {

	private static final long serialVersionUID=20250708001L;

	/**
	 * This matches the DocStatus attribute list column for column, so a history row records the
	 * same shape as the status it snapshots.
	 */
	private static final String[] attributeNames={
		"portalDocumentId","basePortalDocId","Name","ContentLength","portalFolderId","messageId",
		"statusChangeBy","statusChangeDate","changeTypeId","changeDetail","changedElemId"};

	private Long portalDocumentId;		// the original id of this document
	private String name;				// the most recent/current name
	private Long contentLength;			// most recent/current content length
	private Long messageId;				// id of the message that triggered this change
	private Date statusChangeDate;		// the most recent status change date
	private Long changeTypeId;			// the most recent status change type
	private String changeDetail;		// the change details
	private Long basePortalDocId;
	private Long portalFolderId;
	private Long statusChangeBy;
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
		// The required fields are the same as in DocStatus: document id, name of at most 255
		// characters, content length, change date and change type.
		checkNotNull("portalDocumentId",getPortalDocumentId());
		checkRequiredLength("name",getName(),255);
		checkNotNull("contentLength",getContentLength());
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
	 * @return the original id of this document
	 */
	public Long getPortalDocumentId() {
		return portalDocumentId;
	}

	/**
	 * Set the original id of this document
	 * @param portalDocumentId the original id of this document
	 */
	public void setPortalDocumentId(Long portalDocumentId) {
		this.portalDocumentId=portalDocumentId;
	}

	/**
	 * Returns the most recent/current name
	 * @return the most recent/current name
	 */
	@Override
	public String getName() {
		// This overrides the inherited name accessor. The name checked in validate is this field.
		return name;
	}

	/**
	 * Sets the most recent/current name
	 * @param name the actual document name
	 */
	@Override
	public void setName(String name) {
		this.name=name;
	}

	/**
	 * @return the most recent/current content length
	 */
	public Long getContentLength() {
		return contentLength;
	}

	/**
	 * @return the id of the message that triggered this change
	 */
	public Long getMessageId() {
		return messageId;
	}

	/**
	 * @return the most recent status change date
	 */
	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	/**
	 * @return the most recent status change type
	 */
	public Long getChangeTypeId() {
		return changeTypeId;
	}

	/**
	 * @return the change detail
	 */
	public String getChangeDetail() {
		return changeDetail;
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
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

	public Long getBasePortalDocId() {
		return basePortalDocId;
	}

	public void setBasePortalDocId(Long basePortalDocId) {
		this.basePortalDocId = basePortalDocId;
	}

	public Long getPortalFolderId() {
		return portalFolderId;
	}

	public void setPortalFolderId(Long portalFolderId) {
		this.portalFolderId = portalFolderId;
	}

	public Long getStatusChangeBy() {
		return statusChangeBy;
	}

	public void setStatusChangeBy(Long statusChangeBy) {
		this.statusChangeBy = statusChangeBy;
	}

	public Long getChangedElemId() {
		return changedElemId;
	}

	public void setChangedElemId(Long changedElemId) {
		this.changedElemId = changedElemId;
	}
}
