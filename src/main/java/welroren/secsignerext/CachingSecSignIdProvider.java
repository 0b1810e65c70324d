/*
 * Resolves a SecSign ID for a user within an org. It checks a lazily created in-memory registry
 * first and falls back to the database, adding database hits to the registry. Lookups by user id
 * go through the injected repository, while username lookups use a password-service DAO on the
 * injected connection. All methods share one registry until clearCache drops it. The required flag
 * decides whether a miss returns null or throws a RestException carrying 404 or 500.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

@ServiceComponent (type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class CachingSecSignIdProvider implements SecSignIdProvider
{
    @Injected
    private Connection connection;

    @Injected
    private SecSignIdDao repository;

    // Null until the first getCache call and again after clearCache, so always read it through
    // getCache.
    private SecSignIdRegistry cache;


    // Builds an empty registry when none exists, which covers both first use and use after
    // clearCache.
    private final SecSignIdRegistry getCache()
    {
        if (cache == null)
        {
            cache = new SecSignIdRegistry();
        }
        return cache;
    }

    @Override
    public SecSignID getSecSignIdForUser(@NotNull Long userIdId, @NotNull Long orgId) throws SQLException, RestException
    {
        Objects.requireNonNull(userIdId, "Cannot get SecSign ID. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot get SecSign ID. OrgId is null.");
        // A negative id returns null without touching the cache or the database.
        if (userIdId < 0)
        {
            return null;
        }

        // A cache hit is returned directly, without the org comparison made for database results
        // below.
        SecSignID secSignId = getCache().findById(userIdId, orgId);
        if (secSignId != null)
        {
            Logger.logTrace("Use SecSign ID from cache for userIdId " + userIdId);
            return secSignId;
        }

        SecSignID dbSecSignId;
        try
        {
            dbSecSignId = repository.findByUserId(userIdId);
        }
        catch (DaoException daoException)
        {
            // DAO failures are wrapped so callers only handle RestException or SQLException.
            throw new RestException(daoException);
        }
        if (dbSecSignId != null)
        {
            // A record from another org throws and is never cached, so a later call queries the
            // database again.
            if (!Objects.equals(dbSecSignId.getOrgId(), orgId))
            {
                throw new RestException("The SecSign ID " + dbSecSignId + " belongs to a different org.");
            }
            getCache().register(dbSecSignId);
            Logger.logSevere("Use SecSign ID '" + dbSecSignId.getUserName() + "' from database for userIdId " + userIdId);
            return dbSecSignId;
        }

        Logger.logWarning("Did not find a SecSign ID from database for userIdId " + userIdId);
        return null;

    }

    @Override
    public SecSignID getSecSignIdForUsername(@NotNull String username, @NotNull Long orgId, boolean required) throws RestException
    {
        return findSecSignIdForUsername(username, orgId, required, false);
    }

    @Override
    public SecSignID findSecSignIdForUsername(@NotNull String username, @NotNull Long orgId, boolean required, boolean forLogin) throws RestException
    {
        // A null or empty username never reaches the cache, and only a required lookup turns it
        // into a 404.
        if (StringUtil.isNullOrEmpty(username))
        {
            if (required)
            {
                throw new RestException("Cannot get a SecSign ID with an empty or null username.", 404);
            }
            else
            {
                return null;
            }
        }

        SecSignID secSignId = getCache().findByName(username, orgId);
        if (secSignId == null)
        {
            // On a miss this fetch registers a non-null result itself, and when not required it
            // may return null.
            secSignId = fetchSecSignIdFromDatabase(username, orgId, required, forLogin);
            getCache().register(secSignId);
        }
        return secSignId;
    }

    @Override
    public SecSignID fetchSecSignIdFromDatabase(@NotNull String username, @NotNull Long orgId, boolean required, boolean forLogin) throws RestException
    {
        SecSignID secSignId = null;

        try
        {
            // forLogin picks findForLogin, otherwise findByUsername, and both run on the injected
            // connection.
            if (forLogin)
            {
                secSignId = DaoFactory.getDao(PasswordService.class).findForLogin(username, orgId, required, connection);
            }
            else
            {
                secSignId = DaoFactory.getDao(PasswordService.class).findByUsername(username, orgId, required, connection);
            }
        }
        catch (Exception e)
        {
            // Only required lookups turn failures into errors. A ServiceException with a code
            // other than 2 gives 500, and code 2 or any other exception gives 404. Otherwise the
            // error is logged and the result stays null.
            if (required)
            {
                Logger.logError("Could not get SecSign ID '" + username + "' from database");
                // any service error code other than 2 is reported as a server error
                if (e instanceof ServiceException && ((ServiceException) e).getErrorCode() != 2)
                {
                    throw new RestException(e.getMessage(), 500, e);
                }
                throw new RestException(e.getMessage(), 404, e);
            }
            Logger.logSevere("Could not get SecSign ID '" + username + "' from database: " + e.getMessage());
        }
        if (secSignId == null)
        {
            // If nothing was found, a required lookup throws 404 and an optional one returns null.
            if (required)
            {
                throw new RestException("SecSignID '" + username + "' not found.", 404);
            }
        }
        else
        {
            getCache().register(secSignId);
        }

        return secSignId;
    }

    @Override
    public void clearCache()
    {
        // Dropping the reference discards every cached entry, and the next lookup starts with a
        // fresh registry.
        cache = null;
    }
}
