/*
 * Manages contact requests between users through ContactRequestRepository. It turns each
 * DaoException into a RestException and each stored business object into a ContactRequestTO.
 * Sending goes through sendContactRequest or its visible and hidden variants into
 * createContactRequest. That method first looks for an existing request between the two users via
 * findContactRequest. Depending on the organization's auto-accept setting, it then accepts the
 * existing request, stores a new one as accepted, or stores it as pending and queues a
 * notification. Approve, reject and delete by user pair resolve the one request between the users
 * the same way before acting on its id.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.user.bo.IdProfile;
import welroren.user.bo.VisibilityType;

@ServiceComponent(
	    type = ApplicationType.IDSERVER,
	    scope = ServiceScope.REQUEST,
	    async = false
)
public class ContactRequestService {
    /**
     * Receives a ContactRequestNotification only when a new request is stored as pending.
     * Auto-accepted requests produce no notification.
     */
    @Injected
    private OrgDataStore notificationService;
    /**
     * Asked per organization id whether requests are auto-accepted, once on each pass through
     * createContactRequest.
     */
    @Injected
    private ContactDirConfigService configuration;
    @Injected
    private ContactRequestRepository contactRequestRepository;

    public ContactRequestService() {
    }

    /**
     * Passes the whole id list to the repository in one call, so every id is handled by a single
     * repository operation.
     */
    public void acceptContactRequests(@NotNull List<Long> contactRequestIds) throws RestException {
        Objects.requireNonNull(contactRequestIds, "acceptContactRequest: contactRequestIds must not be null");

        try {
            this.contactRequestRepository.acceptContactRequests(contactRequestIds);
        } catch (DaoException e) {
            // The message lists the ids joined by commas, and the DaoException stays attached as
            // the cause.
            throw new RestException("ContactRequestService: Could not accept contact request " + CollectionUtils.join(contactRequestIds, ","), e);
        }
    }

    /**
     * Accepts the request between the user and the other user (in either direction). Without such
     * a request it fails with 404.
     */
    public void approveRequest(@NotNull Long orgId, @NotNull Long userId, @NotNull Long otherUserId) throws RestException {
        // requireRequestId runs before anything is written, so a missing pair fails with code 404
        // and nothing is accepted.
        acceptContactRequests(Collections.singletonList(requireRequestId(userId, otherUserId)));
    }

    /**
     * Rejects the request between the user and the other user (in either direction). Without such
     * a request it fails with 404.
     */
    public void rejectRequest(@NotNull Long userId, @NotNull Long otherUserId) throws RestException {
        rejectContactRequests(Collections.singletonList(requireRequestId(userId, otherUserId)));
    }

    /**
     * Resolves the single request for the pair through findContactRequest. A null result becomes a
     * RestException with code 404. More than one match has already failed inside
     * findContactRequest.
     */
    private Long requireRequestId(@NotNull Long userId, @NotNull Long otherUserId) throws RestException {
        final ContactRequestTO request = findContactRequest(userId, otherUserId);
        if (request == null) {
            throw new RestException("There is no contact request between the users " + userId + " and " + otherUserId + ".", 404);
        }
        return request.getContactRequestId();
    }

    /**
     * Mirrors acceptContactRequests: one repository call for all ids, with a DaoException rethrown
     * as a RestException that names the ids.
     */
    public void rejectContactRequests(@NotNull List<Long> contactRequestIds) throws RestException {
        Objects.requireNonNull(contactRequestIds, "rejectContactRequest: contactRequestIds must not be null");

        try {
            this.contactRequestRepository.rejectContactRequests(contactRequestIds);
        } catch (DaoException e) {
            throw new RestException("ContactRequestService: Could not reject contact request " + CollectionUtils.join(contactRequestIds, ","), e);
        }
    }

    /**
     * Routes by the recipient profile's visibility, using the recipient's user id for both paths.
     */
    public void sendContactRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull IdProfile recipient) throws RestException {
        Objects.requireNonNull(orgId, "sendContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipient, "Cannot sendContactRequest: recipient is null");
        // Only PRIVATE leads to a hidden request. Every other value, including a null visibility,
        // leads to a visible one.
        if (VisibilityType.PRIVATE.equals(recipient.getPrfVisibility())) {
            this.sendHiddenContactRequest(orgId, requesterUserId, recipient.getUserIdId());
        } else {
            this.sendVisibleContactRequest(orgId, requesterUserId, recipient.getUserIdId());
        }

    }

    public void sendVisibleContactRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull Long recipientUserId) throws RestException {
        Objects.requireNonNull(orgId, "sendContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot sendContactRequest: recipientUserIdId is null");
        // Stores the request as VISIBILE_TO_REQUESTER; every further rule lives in
        // createContactRequest.
        this.createContactRequest(orgId, requesterUserId, recipientUserId, RequestVisibility.VISIBILE_TO_REQUESTER);
    }

    public void sendHiddenContactRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull Long recipientUserId) throws RestException {
        Objects.requireNonNull(orgId, "sendHiddenContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendHiddenContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot sendHiddenContactRequest: recipientUserIdId is null");
        // Same as sendVisibleContactRequest except that the request is stored as
        // HIDDEN_FROM_REQUESTER.
        this.createContactRequest(orgId, requesterUserId, recipientUserId, RequestVisibility.HIDDEN_FROM_REQUESTER);
    }

    @NotNull
    public List<ContactRequestTO> getContactRequests(@NotNull Set<Long> contactRequestIds) throws RestException 
    {
        Objects.requireNonNull(contactRequestIds, "get: contactRequestIds must not be null");

        List result;
        try 
        {
            result = contactRequestRepository.findByIds(contactRequestIds);
        } 
        catch (DaoException e) 
        {
            throw new RestException("Error while trying to get contact request with id " + contactRequestIds, e);
        }

        // A null repository result is turned into an empty list, so callers always receive a list.
        if (result == null) 
        {
            return Collections.emptyList();
        } 
        else 
        {
            return BaseTransferObject.fromBusinessObjects(result, ContactRequestTO::new);
        }
    }

    /**
     * Holds the creation rules. A pair that already has a request never gets a second one from
     * here. The existing request is accepted if the organization auto-accepts, and otherwise left
     * as it is. A new pair is stored as ACCEPTED without a notification under auto-accept, or as
     * PENDING followed by a notification to the recipient.
     */
    private final void createContactRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull Long recipientUserId, @NotNull RequestVisibility visibility) throws RestException {
        Objects.requireNonNull(orgId, "send: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot send contact request: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot send contact request: recipientUserIdId is null");
        Objects.requireNonNull(visibility, "Cannot send contact request: visibility is null");
        // Self-requests are refused with IllegalArgumentException, which, unlike the other
        // failures in this class, is not a RestException.
        if (requesterUserId.equals(recipientUserId)) {
            throw new IllegalArgumentException("ContactRequestService Cannot create new contact request: userIdId " + recipientUserId + " cannot be both requester and recipient");
        }

        // This lookup before inserting is what stops this method from creating a second request
        // for the same pair. It also throws if the pair already has several requests.
        ContactRequestTO existingRequest = this.findContactRequest(requesterUserId, recipientUserId);
        if (existingRequest != null) {
            if (this.configuration.isAutoAcceptContactRequests(orgId)) 
            {
                Logger.logSevere("ContactRequestService: Not sending a contact request from " + requesterUserId + " to " + recipientUserId + " because a request was already sent earlier. Setting status to accepted due to configuration.");
                // The existing request is accepted whatever status it had. The visibility passed
                // in is not applied to it.
                this.acceptContactRequests(Collections.singletonList(existingRequest.getContactRequestId()));
            } 
            else 
            {
                Logger.logSevere("ContactRequestService: Not sending a contact request from " + requesterUserId + " to " + recipientUserId + " because a request was already sent earlier.");
            }

        } 
        else 
        {
            // The configuration is consulted only for a new pair here, after the existing-request
            // branch has been ruled out.
            if (this.configuration.isAutoAcceptContactRequests(orgId)) 
            {
                Logger.logSevere("ContactRequestService: Automatically accepting contact request between userIdId " + requesterUserId + " and recipient " + recipientUserId + " due to configuration. Not sending any notification.");

                try 
                {
                    this.contactRequestRepository.createContactRequest(orgId, requesterUserId, recipientUserId, CntReqStatusType.ACCEPTED, visibility);
                } 
                catch (DaoException e) 
                {
                    throw new RestException("Error while creating accepted contact request from userIdId " + requesterUserId + " to userIdId " + recipientUserId, e);
                }
            } 
            else 
            {
                Logger.logSevere("Sending contact request from userIdId " + requesterUserId + " to userIdId " + recipientUserId);

                try 
                {
                    // The notification below is stored only after this insert succeeds. A
                    // DaoException here ends the method before the recipient is notified.
                    this.contactRequestRepository.createContactRequest(orgId, requesterUserId, recipientUserId, CntReqStatusType.PENDING, visibility);
                } catch (DaoException e) {
                    throw new RestException("Error while sending contact request from userIdId " + requesterUserId + " to userIdId " + recipientUserId, e);
                }

                Logger.logTrace("Sending notification to user " + recipientUserId + " about received contact request");
                this.notificationService.store(new ContactRequestNotification(recipientUserId, orgId));
            }

        }
    }

    /**
     * Returns null for no match and a copied ContactRequestTO for exactly one match. Two or more
     * matches throw a RestException without a code. For example, two stored requests for users 5
     * and 8 make every send, approve, reject and delete for that pair fail.
     */
    @Nullable
    public ContactRequestTO findContactRequest(@NotNull Long userIdA, @NotNull Long userIdB) throws RestException 
    {
        Objects.requireNonNull(userIdA, "Cannot findRequest: userIdIdA is null");
        Objects.requireNonNull(userIdB, "Cannot findRequest: userIdIdB is null");
        Logger.logSevere("ContactRequestService: Searching if a contact request exists between " + userIdA + " and " + userIdB);
        List requests;
        try 
        {
            requests = contactRequestRepository.findRequestsBetweenUsers(userIdA, userIdB);
        } 
        catch (DaoException e) 
        {
            throw new RestException("Error while finding contact requests between userIdId " + userIdA + " and userIdId " + userIdB, e);
        }
        // An empty list is a normal outcome, so callers must handle the null return.
        if (requests.isEmpty()) 
        {
            Logger.logSevere("ContactRequestService: Found no contact request between " + userIdA + " and " + userIdB);
            return null;
        } 
        else if (requests.size() > 1) 
        {
            // Unlike the other failures here, this RestException carries neither a cause nor a
            // code.
            throw new RestException("Found " + requests.size() + " ContactRequests from userIdId " + userIdA + " to " + userIdB + " in the database. Expected at most one");
        } 
        else 
        {
            Logger.logSevere("ContactRequestService: Found contact request between " + userIdA + " and " + userIdB + ": " + requests.get(0));
            // The raw list element is cast to BusinessObject before it is copied into a new
            // transfer object.
            return BaseTransferObject.copyFromBusinessObject((BusinessObject) requests.get(0), new ContactRequestTO());
        }
    }

    @NotNull
    public List<ContactRequestTO> getAllRequests(@NotNull Long userId) throws RestException {
        Objects.requireNonNull(userId, "getAllRequests: userIdId must not be null");
        Logger.logSevere("ContactRequestService: Getting all contact requests userIdId " + userId + " is part of");

        try {
            // Converts the repository result with fromBusinessObjects, unlike the accepted,
            // pending and rejected queries below, which map each element through
            // copyFromBusinessObject.
            return BaseTransferObject.fromBusinessObjects(this.contactRequestRepository.getAllRequests(userId), ContactRequestTO::new);
        } catch (DaoException e) {
            throw new RestException("ContactRequestService: Error while getting all contact requests of userIdId " + userId, e);
        }
    }

    @NotNull
    public List<ContactRequestTO> getAllAcceptedRequests(@NotNull Long userId) throws RestException {
        Objects.requireNonNull(userId, "Cannot getAllAcceptedRequests: userIdId is null");
        Logger.logSevere("ContactRequestService: Getting all accepted contact requests where userIdId " + userId + " is a part of");

        try {
            // Each accepted request is copied into a fresh ContactRequestTO, so an empty
            // repository result yields an empty list.
            return this.contactRequestRepository.getAllAcceptedRequests(userId).stream().map((request) -> {
                return BaseTransferObject.copyFromBusinessObject(request, new ContactRequestTO());
            }).collect(Collectors.toList());
        } catch (DaoException e) {
            throw new RestException("Error while querying getAllAccepted", e);
        }
    }

    @NotNull
    public List<ContactRequestTO> getAllPendingRequestsForRecipient(@NotNull Long userId) throws RestException {
        Objects.requireNonNull(userId, "getAllPendingRequestsForRecipient: userIdId must not be null");
        Logger.logSevere("ContactRequestService: Getting all pending contact requests where userIdId " + userId + " is recipient");

        try {
            // Same mapping as the accepted query; only the repository query and the error text
            // differ.
            return this.contactRequestRepository.getAllPendingRequestsForRecipient(userId).stream().map((request) -> {
                return BaseTransferObject.copyFromBusinessObject(request, new ContactRequestTO());
            }).collect(Collectors.toList());
        } catch (DaoException e) {
            throw new RestException("Error while querying getAllPendingRequests", e);
        }
    }

    @NotNull
    public List<ContactRequestTO> getAllRejectedRequestsForRecipient(@NotNull Long userId) throws RestException {
        Objects.requireNonNull(userId, "getAllRejectedRequestsForRecipient: userIdId must not be null");
        Logger.logSevere("ContactRequestService: Getting all rejected contact requests where userIdId " + userId + " is recipient");

        try {
            return this.contactRequestRepository.getAllRejectedRequestsForRecipient(userId).stream().map((request) -> {
                return BaseTransferObject.copyFromBusinessObject(request, new ContactRequestTO());
            }).collect(Collectors.toList());
        } catch (DaoException e) {
            throw new RestException("Error while querying getAllRejectedRequests", e);
        }
    }

    /**
     * Deletes by pair by resolving the id through findContactRequest, so a pair with several
     * requests fails before anything is deleted.
     */
    public void deleteContactRequest(@NotNull Long userIdA, @NotNull Long userIdB) throws RestException {
        Objects.requireNonNull(userIdA, "deleteContactRequest: userIdIdA must not be null");
        Objects.requireNonNull(userIdB, "deleteContactRequest: userIdIdB must not be null");
        ContactRequestTO contactRequest = this.findContactRequest(userIdA, userIdB);
        if (contactRequest == null) {
            // Unlike requireRequestId, a missing request here raises a RestException without the
            // 404 code.
            throw new RestException("ContactRequestService: Cannot delete contact request: No request found between userIdId " + userIdA + " and " + userIdB);
        } else {
            Logger.logSevere("ContactRequestService: Deleting contact request " + contactRequest.getContactRequestId());

            try {
                this.contactRequestRepository.deleteContactRequest(contactRequest.getContactRequestId());
            } catch (DaoException e) {
                throw new RestException("ContactRequestService: Cannot delete contact request " + contactRequest.getContactRequestId(), e);
            }
        }
    }

    public long deleteAllContactRequestsOfUser(@NotNull Long userId) throws RestException {
        Objects.requireNonNull(userId, "deleteAllContactRequestsOfUserIdId: userIdId must not be null");
        Logger.logSevere("ContactRequestService: Deleting all contact requests where userIdId " + userId + " is either requester or recipient");

        try {
            // Returns the count the repository reports for this delete.
            return this.contactRequestRepository.deleteAllContactRequestsOfUser(userId);
        } catch (DaoException e) {
            throw new RestException("ContactRequestService: Cannot delete all contact requests of userIdId " + userId, e);
        }
    }
}
