package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class DocStatus extends BusinessObject {

	private static final long serialVersionUID=20250818001L;

	/**
	 * This is the same attribute list as DocStatusHstry, so a current-status row and its history
	 * rows carry the same columns.
	 */
	private static final String[] attributeNames={
		"portalDocumentId","basePortalDocId","Name","ContentLength","portalFolderId","messageId",
		"statusChangeBy","statusChangeDate","changeTypeId","changeDetail","changedElemId"};

	private Long portalDocumentId;		// the original id of this document
	private Long basePortalDocId;		// the base document id
	private String name;				// the most recent/current name
	private Long contentLength;			// most recent/current content length
	private Long portalFolderId;		// the current folder for this document
	private Long messageId;				// id of the message that triggered this change
	private Date statusChangeDate;		// the most recent status change date
	private Long changeTypeId;			// the most recent status change type
	private String changeDetail;		// the most recent change details
	private Long changedElemId;			// id of the changed element
	private Long statusChangeBy;

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		// A status row is not identified by an id of its own.
		return false;
	}

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// portalDocumentId, name (at most 255 characters), contentLength, statusChangeDate and
		// changeTypeId are required. basePortalDocId, portalFolderId, messageId, changeDetail and
		// changedElemId may stay null.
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
	 * Set the base document id
	 * @param basePortalDocId the base document id
	 */
	public void setBasePortalDocId(Long basePortalDocId) {
		this.basePortalDocId=basePortalDocId;
	}

	/**
	 * Returns the most recent/current name
	 * @return the most recent/current name
	 */
	@Override
	public String getName() {
		// This overrides the inherited name accessor, so validate and callers see this field
		// rather than the base-class name.
		return name;
	}

	/**
	 * Sets the most recent/current name
	 * @param name the actual document name
	 */
	@Override
	public void setName(String name) {
		// Replacing the name here changes what validate checks against the 255-character limit.
		this.name=name;
	}

	/**
	 * @return the most recent/current content length
	 */
	public Long getContentLength() {
		return contentLength;
	}

	/**
	 * Set the most recent/current content length
	 * @param contentLength the most recent/current content length
	 */
	public void setContentLength(Long contentLength) {
		this.contentLength=contentLength;
	}

	/**
	 * This class has no getter for portalFolderId or messageId. Both are set only.
	 */
	public void setPortalFolderId(Long portalFolderId) {
		this.portalFolderId=portalFolderId;
	}

	public void setMessageId(Long messageId) {
		this.messageId=messageId;
	}

	/**
	 * @return the most recent status change date
	 */
	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	/**
	 * Set the most recent status change date
	 * @param statusChangeDate the most recent status change date
	 */
	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate=statusChangeDate;
	}

	/**
	 * @return the most recent status change type
	 */
	public Long getChangeTypeId() {
		return changeTypeId;
	}

	/**
	 * Set the most recent status change type
	 * @param changeTypeId the most recent status change type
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

	/**
	 * Set the most recent changed-elem-id.
	 * @param changedElemId the changed-elem-id
	 */
	public void setChangedElemId(Long changedElemId) {
		this.changedElemId=changedElemId;
	}

	public Long getBasePortalDocId() {
		return basePortalDocId;
	}

	public Long getPortalFolderId() {
		return portalFolderId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public String getChangeDetail() {
		return changeDetail;
	}

	public Long getChangedElemId() {
		return changedElemId;
	}

	public Long getStatusChangeBy() {
		return statusChangeBy;
	}

	public void setStatusChangeBy(Long statusChangeBy) {
		this.statusChangeBy = statusChangeBy;
	}
}
