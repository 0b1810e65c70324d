package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;

/**
 * Default methods build ContactRequest patterns and use EntityDao's findMatching, updateMatching,
 * save and remove.
 */
public interface ContactRequestRepository extends EntityDao<ContactRequest>
{
    /**
     * Accepts the given contact requests by setting their
     * status to accepted.
     *
     * @param contactRequestIds to be accepted
     */
    default void acceptContactRequests(@NotNull List<Long> contactRequestIds)
        throws DaoException
    {
        Objects.requireNonNull(contactRequestIds, "acceptContactRequests: contactRequestIds must not be null");
        // An empty list returns without touching the database.
        if (contactRequestIds.isEmpty())
        {
            return;
        }
        // Over 1000 ids are refused whole and nothing is updated. Callers must batch, e.g. 2500
        // ids as 1000, 1000 and 500.
        if (contactRequestIds.size() > 1000)
        {
            throw new DaoException("Cannot accept more than 1000 contact requests in one statement");
        }
        ContactRequest topOfQuery = new ContactRequest();
        try
        {
            topOfQuery.addCondition("contactRequestId",
                                    12,
                                    contactRequestIds
                                   );
        }
        catch (DatabaseException de)
        {
            throw new DaoException("Exception while building SQL for accepting multiple contact requests", de);
        }

        // The new status is the only field set on the data part given to updateMatching.
        ContactRequest topOfDataPart = new ContactRequest();
        topOfDataPart.setContactReqStatus(CntReqStatusType.ACCEPTED);
        updateMatching(topOfQuery, topOfDataPart);
    }

    /**
     * Sets ACCEPTED on requests matching a pattern with both requester and recipient org set to
     * orgId. Unlike acceptContactRequests, it has no size cap and no empty check.
     */
    default void acceptAllContactRequests(@NotNull Long orgId)
        throws DaoException
    {
        Objects.requireNonNull(orgId, "ContactRequestRepository.acceptAllContactRequests: orgId must not be null");
        ContactRequest firstPartOfQuery = new ContactRequest();
        firstPartOfQuery.setRequesterOrgId(orgId);
        firstPartOfQuery.setRecipientOrgId(orgId);
        ContactRequest dataPart = new ContactRequest();
        dataPart.setContactReqStatus(CntReqStatusType.ACCEPTED);
        updateMatching(firstPartOfQuery, dataPart);
    }

    /**
     * Rejects the given contact requests.
     *
     * @param contactRequestIds to be rejected
     */
    default void rejectContactRequests(@NotNull List<Long> contactRequestIds)
        throws DaoException
    {
        Objects.requireNonNull(contactRequestIds, "rejectContactRequests: contactRequestId must not be null");
        // As in acceptContactRequests, an empty list is a no-op.
        if (contactRequestIds.isEmpty())
        {
            return;
        }
        // Same 1000 cap as acceptContactRequests; keep the two limits equal.
        if (contactRequestIds.size() > 1000)
        {
            throw new DaoException("Cannot reject more than 1000 contact requests in one statement");
        }
        ContactRequest firstPartOfQuery = new ContactRequest();
        try
        {
            firstPartOfQuery.addCondition("contactRequestId",
                                          12,
                                          contactRequestIds
                                         );
        }
        catch (DatabaseException de)
        {
            throw new DaoException("Exception while building SQL for rejecting multiple contact requests", de);
        }
        ContactRequest dataPart = new ContactRequest();
        dataPart.setContactReqStatus(CntReqStatusType.REJECTED);
        updateMatching(firstPartOfQuery, dataPart);
    }

    default void createContactRequest(@NotNull final Long requesterOrgId,
                                      @NotNull final Long requesterUserIdId,
                                      @NotNull final Long recipientUserIdId,
                                      final Long cntReqStatusType,
                                      @NotNull RequestVisibility requestVisibility
                                     ) throws DaoException
    {
        // Every argument is checked, including cntReqStatusType, which is not annotated @NotNull.
        // A null throws before anything is saved.
        Objects.requireNonNull(requesterOrgId, "createObject: orgId must not be null");
        Objects.requireNonNull(requesterUserIdId, "Cannot create ContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserIdId, "Cannot create ContactRequest: recipientUserIdId is null");
        Objects.requireNonNull(cntReqStatusType, "Cannot create ContactRequest: cntReqStatusType is null");
        Objects.requireNonNull(requestVisibility, "Cannot create ContactRequest: requestVisibility is null");

        ContactRequest cr = new ContactRequest();
        cr.setRequesterOrgId(requesterOrgId);
        cr.setRequesterUserIdId(requesterUserIdId);
        // The recipient org is always the requester's org. There is no parameter for a different
        // recipient org.
        cr.setRecipientOrgId(requesterOrgId);
        cr.setRecipientUserIdId(recipientUserIdId);
        cr.setContactReqStatus(cntReqStatusType);
        // Only HIDDEN_FROM_REQUESTER sets hideFromRequester to true. Any other visibility sets it
        // to false.
        cr.setHideFromRequester(requestVisibility == RequestVisibility.HIDDEN_FROM_REQUESTER);
        save(cr);
    }

    /**
     * Deletes a contact request.
     *
     * @param contactRequestId to be deleted
     */
    default void deleteContactRequest(@NotNull Long contactRequestId)
        throws DaoException
    {
        Objects.requireNonNull(contactRequestId, "deleteObject: contactRequestId must not be null");
        // Only the id is set on the entity passed to remove.
        ContactRequest cr = new ContactRequest();
        cr.setId(contactRequestId);
        remove(cr);
    }

    /**
     * Implemented in ContactRequestRepositoryImpl. Returns the long from deleteMatching.
     */
    long deleteAllContactRequestsOfUser(@NotNull Long idId) throws DaoException;

    /**
     * Gets the requests between two users, independent of the set state of the request.
     *
     * @param contactRequestIdA user id of one of the two users.
     * @param contactRequestIdB user id of the other user.
     * @return A list of all contact request between the two given userIds.
     * An empty list if there are no requests.
     */
    @NotNull
    List<ContactRequest> findRequestsBetweenUsers(@NotNull Long contactRequestIdA,
                                                  @NotNull Long contactRequestIdB
    ) throws DaoException;

    /**
     * Gets the requests of the user, independent of the set state of the request.
     *
     * @param requesterIdId whose requests are read
     * @return A list of all contact requests for the given user.
     * An empty list if there are no requests.
     */
    @NotNull
    List<ContactRequest> getAllRequests(@NotNull Long requesterIdId)
        throws RestException, DaoException;

    /**
     * Gets the accepted requests of the user.
     *
     * @param requesterIdId who wants to read all its accepted requests.
     * @return A list of all accepted contact requests for the given user.
     * An empty list if there are no requests.
     */
    @NotNull
    List<ContactRequest> getAllAcceptedRequests(@NotNull Long requesterIdId)
        throws DaoException;

    /**
     * Gets all pending requests for recipient.
     *
     * @param recipientIdId who wants to read all its pending requests
     * @return A list of all pending contact requests for the given user.
     * An empty list if there are no requests.
     */
    @NotNull
    default List<ContactRequest> getAllPendingRequestsForRecipient(@NotNull Long recipientIdId)
        throws DaoException
    {
        Objects.requireNonNull(recipientIdId, "getAllPendingRequestsForRecipient: userIdId must not be null");
        ContactRequest topOfQuery = new ContactRequest();
        // Matches only the recipient side with PENDING status. Requests the user sent are not
        // included.
        topOfQuery.setContactReqStatus(CntReqStatusType.PENDING);
        topOfQuery.setRecipientUserIdId(recipientIdId);
        return findMatching(topOfQuery);
    }

    /**
     * Gets all rejected requests for recipient.
     *
     * @param recipientIdId who wants to read all its rejected requests.
     * @return A list of all rejected contact requests for the given user.
     * An empty list if there are no requests.
     */
    @NotNull
    default List<ContactRequest> getAllRejectedRequestsForRecipient(@NotNull Long recipientIdId)
        throws DaoException
    {
        Objects.requireNonNull(recipientIdId, "getAllRejectedRequestsForRecipient: userIdId must not be null");
        ContactRequest topOfQuery = new ContactRequest();
        // Matches only the recipient side with REJECTED status. Requests the user sent are not
        // included.
        topOfQuery.setContactReqStatus(CntReqStatusType.REJECTED);
        topOfQuery.setRecipientUserIdId(recipientIdId);
        return findMatching(topOfQuery);
    }
}
