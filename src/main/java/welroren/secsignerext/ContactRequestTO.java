/*
 * Carries one contact request: its id, the requesting and receiving user ids, a numeric status and
 * a flag for hiding it from the requester, with only the status writable here.
 */
package welroren.secsignerext;

/**
 * The JSON body for modify contact requests
 */
public class ContactRequestTO extends BaseTransferObject {


    private Long contactRequestId;

    private Long requesterUserId;

    private Long recipientUserId;

    private Long contactReqStatus;

    /**
     * Has no getter in this class; it is read only by toString.
     */
    private Boolean hideFromRequester;

    public Long getContactRequestId() {

        return contactRequestId;
    }

    public Long getRequesterUserId() {

        return requesterUserId;
    }

    public Long getRecipientUserId() {

        return recipientUserId;
    }

    public Long getContactReqStatus() {

        return contactReqStatus;
    }

    public void setContactReqStatus(final Long contactReqStatus) {

        this.contactReqStatus = contactReqStatus;
    }

    /**
     * Labels the two user ids as requesterUserIdId and recipientUserIdId in the output, not by
     * their field names.
     */
    @Override
    public String toString() {

        return "ContactRequestTO{" + "contactRequestId=" + contactRequestId + ", requesterUserIdId="
                + requesterUserId + ", recipientUserIdId=" + recipientUserId + ", contactReqStatus="
                + contactReqStatus + ", hideFromRequester=" + hideFromRequester + '}';
    }
}
