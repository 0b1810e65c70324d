/*
 * Implements the ContactRequest queries that ContactRequestRepository leaves abstract: a bulk
 * delete for one user, a search between two users, and listings of one user's requests. Each
 * method checks its ids for null and builds ContactRequest patterns for the requester and
 * recipient roles. It combines them with addAndPattern or addOrPattern and passes the result to
 * findMatching or deleteMatching. Pattern-building failures become DaoException, except in
 * getAllRequests, which throws RestException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class ContactRequestRepositoryImpl extends AbstractRepository<ContactRequest>
    implements ContactRequestRepository
{
    /**
     * Injected per request and handed to the base class through getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<ContactRequest> getDao()
    {
        return DaoFactory.getDao(ContactRequestDao.class);
    }

    @Override
    protected ContactRequest newEntity()
    {
        return new ContactRequest();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }

    /**
     * Returns the long from deleteMatching. If combining the patterns fails, the exception is
     * thrown before deleteMatching runs, so nothing is deleted.
     */
    @Override
    public long deleteAllContactRequestsOfUser(@NotNull Long userIdId) throws DaoException
    {
        Objects.requireNonNull(userIdId, "deleteAllContactRequestsOfUserIdId: userIdId must not be null");
        // cr1 holds the user as requester and cr2 as recipient. They are combined with
        // addAndPattern before deleteMatching.
        ContactRequest cr1 = new ContactRequest();
        cr1.setRequesterUserIdId(userIdId);

        ContactRequest cr2 = new ContactRequest();
        cr2.setRecipientUserIdId(userIdId);
        try
        {
            cr1.addAndPattern(cr2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            throw new DaoException("Error while building SQL query for deleting all contact requests of " +
                                   "userIdId " + userIdId, cdee);
        }
        return deleteMatching(cr1);
    }

    @NotNull
    @Override
    public List<ContactRequest> findRequestsBetweenUsers(@NotNull Long userIdIdA,
                                                         @NotNull Long userIdIdB)
        throws DaoException
    {
        Objects.requireNonNull(userIdIdA, "findRequestsBetweenUsers: userIdIdA must not be null");
        Objects.requireNonNull(userIdIdB, "findRequestsBetweenUsers: userIdIdB must not be null");
        // cr1 covers requests from A to B and cr2 those from B to A. Swapping the two arguments
        // therefore yields the same criteria.
        ContactRequest cr1 = new ContactRequest();
        cr1.setRequesterUserIdId(userIdIdA);
        cr1.setRecipientUserIdId(userIdIdB);
        ContactRequest cr2 = new ContactRequest();
        cr2.setRequesterUserIdId(userIdIdB);
        cr2.setRecipientUserIdId(userIdIdA);
        // topOfQuery has no fields of its own. Both direction patterns hang on it through
        // addOrPattern.
        ContactRequest topOfQuery = new ContactRequest();
        try
        {
            topOfQuery.addOrPattern(cr1);
            topOfQuery.addOrPattern(cr2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            throw new DaoException("Could not build SQL for finding contact requests between userIdId " +
                                   userIdIdA + " and userIdId " + userIdIdB, cdee);
        }
        return findMatching(topOfQuery);
    }

    @NotNull
    @Override
    public List<ContactRequest> getAllRequests(@NotNull Long idId)
        throws RestException, DaoException
    {
        Objects.requireNonNull(idId, "getAllRequests: userIdId must not be null");
        ContactRequest cr1 = new ContactRequest();
        cr1.setRequesterUserIdId(idId);
        ContactRequest cr2 = new ContactRequest();
        cr2.setRecipientUserIdId(idId);
        try
        {
            // Combined the same way as in deleteAllContactRequestsOfUser, so this listing and that
            // delete use identical criteria.
            cr1.addAndPattern(cr2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            // Unlike the other methods here, a pattern failure surfaces as RestException, which
            // the signature declares.
            throw new RestException("Could not build SQL for finding all requests of " +
                                    "userIdId " + idId, cdee);
        }
        return findMatching(cr1);
    }

    @NotNull
    @Override
    public List<ContactRequest> getAllAcceptedRequests(@NotNull Long idId)
        throws DaoException
    {
        Objects.requireNonNull(idId, "getAllAcceptedRequests: userIdId must not be null");
        // Each side pairs the ACCEPTED status with one role, so the status holds on both added
        // patterns. For user 5 they are recipient 5 with ACCEPTED and requester 5 with ACCEPTED.
        ContactRequest cr1 = new ContactRequest();
        cr1.setContactReqStatus(CntReqStatusType.ACCEPTED);
        cr1.setRecipientUserIdId(idId);
        ContactRequest cr2 = new ContactRequest();
        cr2.setContactReqStatus(CntReqStatusType.ACCEPTED);
        cr2.setRequesterUserIdId(idId);
        // Empty top pattern to which both role patterns are attached with addOrPattern, as in
        // findRequestsBetweenUsers.
        ContactRequest topOfQuery = new ContactRequest();
        try
        {
            topOfQuery.addOrPattern(cr1);
            topOfQuery.addOrPattern(cr2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            throw new DaoException("Error while building query for getAllAccepted", cdee);
        }
        return findMatching(topOfQuery);
    }
}
