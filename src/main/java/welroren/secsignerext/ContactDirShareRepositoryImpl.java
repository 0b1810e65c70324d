/*
 * Implements the ContactDirShare lookups and bulk delete by building ContactDirShare and
 * ContactDirectory pattern objects and passing them to findMatching or deleteMatching inherited
 * from AbstractRepository. The three overridden hooks give the base class its DAO, a blank entity
 * and the injected connection. Every public method rejects a null argument with
 * NullPointerException before any pattern is built. An exception raised while combining patterns
 * is rethrown as DaoException, with the ids in the message and the original as cause.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;

/**
 * Registers the class for the IDSERVER application type with request scope and without
 * asynchronous execution.
 */
@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class ContactDirShareRepositoryImpl extends AbstractRepository<ContactDirShare> implements ContactDirShareRepository
{

    /**
     * Set by injection, not by this class. It keeps Java's default null until injection happens,
     * and getConnection passes it on unchanged.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    /**
     * Selects the DAO that backs every inherited operation for shares.
     */
    @Override
    protected BaseDao<ContactDirShare> getDao()
    {
        return DaoFactory.getDao(ContactDirShareDao.class);
    }

    @Override
    protected ContactDirShare newEntity()
    {
        return new ContactDirShare();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }

    @Override
    public List<ContactDirShare> findSharedWithUser(@NotNull Long contactOrgId, @NotNull Long contactUserIdId) throws DaoException
    {
        Objects.requireNonNull(contactOrgId, "Cannot getSharedWithUser: orgId is null");
        Objects.requireNonNull(contactUserIdId, "Cannot getSharedWithUser: userIdId is null");
        // cds1 carries the user id and cds2 the organization id. They are joined with
        // addAndPattern so that a single pattern reaches findMatching.
        ContactDirShare cds1 = new ContactDirShare();
        cds1.setSharedWithUserIdId(contactUserIdId);

        ContactDirShare cds2 = new ContactDirShare();
        cds2.setSharedWithOrgId(contactOrgId);

        try
        {
            cds1.addAndPattern(cds2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            // The builder exception is kept as cause, so callers only ever handle DaoException.
            throw new DaoException("Could not build pattern to get ContactDirShares for userIdId " + contactUserIdId, cdee);
        }
        return findMatching(cds1);
    }

    @Override
    public List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long contactOrgId,
                                                              @NotNull Long contactUserIdId,
                                                              @NotNull Long contactDirectoryId)
        throws DaoException
    {
        Objects.requireNonNull(contactOrgId, "Cannot getSharedWithUser: orgId is null");
        Objects.requireNonNull(contactUserIdId, "Cannot getSharedWithUser: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Cannot getSharedWithUser: contactDirectoryId is null");

        // Both halves carry the directory id, so the directory restriction applies on the user
        // side and on the organization side of the combined pattern.
        ContactDirShare cds1 = new ContactDirShare();
        cds1.setContactDirectoryId(contactDirectoryId);
        cds1.setSharedWithUserIdId(contactUserIdId);

        ContactDirShare cds2 = new ContactDirShare();
        cds2.setContactDirectoryId(contactDirectoryId);
        cds2.setSharedWithOrgId(contactOrgId);

        try
        {
            cds1.addAndPattern(cds2);
        }
        catch (ContactDirectoryEntryException cdee)
        {
            throw new DaoException("Could not build pattern to get ContactDirShares for userIdId " + contactUserIdId +
                                   " and contactDirectoryId " + contactDirectoryId
                                   , cdee);
        }
        return findMatching(cds1);
    }

    @Override
    public List<ContactDirShare> getAllForContactDirectory(@NotNull Long userIdId, @NotNull Long contactDirectoryId)
        throws DaoException
    {
        Objects.requireNonNull(userIdId, "Cannot getAllForContactDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Cannot getAllForContactDirectory: contactDirectoryId is null");
        // The directory pattern holds both the directory id and the caller as owner, so the
        // ownership rule stated on the interface is part of the query criteria.
        ContactDirectory firstContactDirPattern = new ContactDirectory();
        firstContactDirPattern.setId(contactDirectoryId);
        firstContactDirPattern.setOwnerId(userIdId);
        firstContactDirPattern.addSelectAttribute("ContactDirectory");

        // A second ContactDirectory pattern is attached to the first one as a subquery.
        ContactDirectory secondContactDirPattern = new ContactDirectory();
        secondContactDirPattern.setId(1L);
        firstContactDirPattern.addSubquery(secondContactDirPattern);

        // The share pattern has no fields of its own. Its only criterion is the condition on
        // contactDirectoryId, which refers to the directory pattern.
        ContactDirShare cds = new ContactDirShare();
        try
        {
            cds.addCondition("contactDirectoryId",
                             12,
                             firstContactDirPattern
                            );
        }
        catch (DatabaseException de)
        {
            throw new DaoException("Could not build pattern to get ContactDirShares for contactDirectoryId "
                                   + contactDirectoryId, de);
        }
        return findMatching(cds);
    }

    @Override
    public long deleteAllSharesOfDirectory(@NotNull Long userIdId, @NotNull Long contactDirectoryId)
        throws DaoException
    {
        Objects.requireNonNull(userIdId, "Cannot deleteAllSharesOfDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Cannot deleteAllSharesOfDirectory: contactDirectoryId is null");

        // Builds the same owner-restricted directory pattern as getAllForContactDirectory. Keep
        // the two in step so the delete covers exactly the shares the listing returns.
        ContactDirectory firstContactDirPattern = new ContactDirectory();
        firstContactDirPattern.setId(contactDirectoryId);
        firstContactDirPattern.setOwnerId(userIdId);
        firstContactDirPattern.addSelectAttribute("ContactDirectory");

        ContactDirectory secondContactDirPattern = new ContactDirectory();
        secondContactDirPattern.setId(1L);
        firstContactDirPattern.addSubquery(secondContactDirPattern);

        ContactDirShare cds = new ContactDirShare();
        try
        {
            cds.addCondition("contactDirectoryId",
                             12,
                             firstContactDirPattern
                            );
        }
        catch (DatabaseException de)
        {
            throw new DaoException("Could not build pattern to get delete shares for contactDirectoryId "
                                   + contactDirectoryId, de);
        }
        // Returns the long that deleteMatching reports. Nothing reaches it if building the pattern
        // failed.
        return deleteMatching(cds);
    }
}
