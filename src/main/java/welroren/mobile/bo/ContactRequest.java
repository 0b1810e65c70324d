/*
 * Records a contact request from a user in one organisation to a user in another organisation,
 * with a numeric status and a flag that hides the request from the requester. validate requires
 * every field of this class to be set. dateCreated and dateChanged appear in the attribute list
 * but are not declared in this class.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

@SuppressWarnings("unused")
public class ContactRequest extends BusinessObject {

	private static final long serialVersionUID = 20250724001L;


	/**
	 * The spelling UserIdId here matches the field and accessor names exactly.
	 */
	private static final String[] attributeNames =
			{
					"requesterOrgId", "requesterUserIdId", "recipientOrgId", "recipientUserIdId",
					"contactReqStatus", "hideFromRequester", "dateCreated", "dateChanged"
			};

    private Long requesterOrgId;

	private Long requesterUserIdId;

	private Long recipientOrgId;

	private Long recipientUserIdId;

	private Long contactReqStatus;

	/**
	 * This is a Boolean object, so it stays null until it is set.
	 */
	private Boolean hideFromRequester;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws MaxLengthException {
		// The base checks run before the null checks, so base failures surface first.
		super.validate();

		// These six checks cover every field of this class. A new request must therefore set
		// hideFromRequester explicitly, for example to false, rather than leave it null.
		checkNotNull("requesterOrgId", getRequesterOrgId());
		checkNotNull("requesterUserIdId", getRequesterUserIdId());
		// recipientOrgId is read from the field directly because the class has no getter for it.
		checkNotNull("recipientOrgId", recipientOrgId);
		checkNotNull("recipientUserIdId", getRecipientUserIdId());
		checkNotNull("contactReqStatus", getContactReqStatus());
		checkNotNull("hideFromRequester", getHideFromRequester());
	}

	/**
	 * Erhalte requesterUserIdId
	 *
	 * @return requesterUserIdId
	 */
	public Long getRequesterUserIdId() {
		return requesterUserIdId;
	}

	/**
	 * Setze requesterUserIdId
	 *
	 * @param requesterUserIdId
	 */
	public void setRequesterUserIdId(Long requesterUserIdId) {
		this.requesterUserIdId = requesterUserIdId;
	}

	/**
	 * Erhalte recipientUserIdId
	 *
	 * @return recipientUserIdId
	 */
	public Long getRecipientUserIdId() {
		return recipientUserIdId;
	}

	/**
	 * Setze recipientUserIdId
	 *
	 * @param recipientUserIdId
	 */
	public void setRecipientUserIdId(Long recipientUserIdId) {
		this.recipientUserIdId = recipientUserIdId;
	}

	/**
	 * Erhalte hideFromRequester
	 *
	 * @return hideFromRequester
	 */
	public Boolean getHideFromRequester() {
		return hideFromRequester;
	}

	/**
	 * Setze hideFromRequester
	 *
	 * @param hideFromRequester
	 */
	public void setHideFromRequester(Boolean hideFromRequester) {
		this.hideFromRequester = hideFromRequester;
	}

	/**
	 * Erhalte contactReqStatus
	 *
	 * @return contactReqStatus
	 */
	public Long getContactReqStatus() {
		return contactReqStatus;
	}

	/**
	 * Setze contactReqStatus
	 *
	 * @param contactReqStatus
	 */
	public void setContactReqStatus(Long contactReqStatus) {
		this.contactReqStatus = contactReqStatus;
	}

	/**
	 * Erhalte requesterOrgId
	 * @return requesterOrgId
	 */
	public Long getRequesterOrgId() {
		return requesterOrgId;
	}

	/**
	 * Setze requesterOrgId
	 * @param requesterOrgId
	 */
	public void setRequesterOrgId(Long requesterOrgId) {
		this.requesterOrgId = requesterOrgId;
	}

	/**
	 * Setze recipientOrgId
	 * @param recipientOrgId
	 */
	public void setRecipientOrgId(Long recipientOrgId) {
		this.recipientOrgId = recipientOrgId;
	}
}
