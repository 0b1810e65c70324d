/*
 * Serves REST calls that list, show, create, update and delete remote signature provider accounts
 * within the session's organisation. GET picks a detail or list view by the number of URL
 * parameters. POST first builds an account from request parameters, then updates or creates it
 * after permission and org checks. DELETE removes either all accounts of one named external or
 * internal user, or accounts given by ID. Handlers leave their output in the shared result map,
 * which getEmptyHtml renders, and call commit on the default config only after all checks and DAO
 * calls have succeeded.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;

/**
 * Each handler method is reached through the RestRequest base and picks its branch from the URL
 * parameter count.
 */
public class RemoteSignatureAccountHandler extends RestRequest
{
    /*
     * Handle GET requests.
     */
    @Override
    protected void handleRequest(final RequestContext requestContext, final Connection con) throws SQLException, ServiceException,
        RestException
    {
        // One parameter is read as the account ID, and none means list; two or more are rejected.
        if (this.getParamCount() == 1)
            // GET request with remote signature provider account ID: get details of a remote signature provider account.
            this.result = getAccountDetails(getLongParam(0), requestContext, con);
        else if (this.getParamCount() == 0)
            // GET request without remote signature provider account ID: get a list of remote signature provider accounts in the org.
            this.result = listAccounts(requestContext, con);
        else
            throw wrongParameterCount();
    }

    /*
     * Handle POST requests.
     */
    @Override
    protected void handleUpdate(final RequestContext requestContext, final Connection con) throws SQLException, ServiceException,
        RestException
    {
        final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, this.getRequestContext());
        // The account is built before the parameter count is checked, so both create and update
        // parse the same request parameters, and a bad number fails the request either way.
        final RemSigProvAccnt newAccount = buildAccountFromRequest();
        // Collects the user IDs of the old and new owners during update or create.
        final Set<Long> userIdIds = new HashSet<>();

        if (this.getParamCount() == 1)
        {
            // POST request with remote signature provider account ID: update remote signature provider account.

            final Long accountId = getLongParam(0);

            // Verify that the current user is allowed to update the account
            RemSigProvAccnt oldAccount = null;
            // Any exception from the lookup, not only SQL errors, is turned into a server error
            // here.
            try
            {
                // Lookup errors are logged and reported as a server error.
                oldAccount = dao.findById(accountId, con);
            }
            catch (final Exception e)
            {
                Logger.logStackTrace(e);
                throw serverErrorWithCause("Could not load the remote signature account", e);
            }

            // The existing account must exist before any permission or org rule can be applied to
            // it.
            if (oldAccount == null)
                throw itemNotFound("RemSigProvAccnt", accountId);

            final Long sessionUserId = this.getSessionUserId();
            // A user may change an account without the update right only when they own both the
            // stored account and the account in the request; for example, moving one's own account
            // to another user needs the right.
            if ((!sessionUserId.equals(oldAccount.getUserId()) || !sessionUserId.equals(newAccount.getUserId()))
                && !this.hasDataRight(
                "welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts"))
            {
                throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to create remote signature account.",
                    403);
            }

            // Checked after the permission test, so a user with the update right still cannot
            // change an account stored under a different org.
            if (!this.getOrgId3().equals(oldAccount.getOrgId()))
            {
                throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to delete remote signature account in another org.",
                    403);
            }

            if (oldAccount.getUserId() != null)
                userIdIds.add(oldAccount.getUserId());

            if (newAccount.getUserId() != null)
                userIdIds.add(newAccount.getUserId());

            // A non-blank provider username selects the external-user form; otherwise the sign-me
            // identity ID is used for an internal user.
            if (StringUtil.hasText(newAccount.getRemSigProvUsername()))
            {
                // Update an account belonging to an external user.
                dao.updateExternal(accountId, newAccount.getRemSigProvUsername(), newAccount.getRemSigProvTypeId(), this.getOrgId3(), con);
            }
            else
            {
                // Update an account belonging to an internal user.
                dao.updateInternal(accountId, newAccount.getSignMeIdentityId(), newAccount.getRemSigProvTypeId(), this.getOrgId3(), con);
            }
        }
        else if (this.getParamCount() == 0)
        {
            // POST request with empty parameter list: create remote signature provider account.

            // Verify that the current user is allowed to create a new account
            final Long sessionUserId = this.getSessionUserId();
            // Creating an account for oneself needs no data right; creating one for any other
            // user, or with no user set, needs the create right.
            if (!sessionUserId.equals(newAccount.getUserId()) && !this.hasDataRight(
                "welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts"))
            {
                throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to create remote signature account.",
                    403);
            }

            if (newAccount.getUserId() != null)
                userIdIds.add(newAccount.getUserId());

            // The same test as in the update branch chooses between the external and internal
            // create calls.
            if (StringUtil.hasText(newAccount.getRemSigProvUsername()))
            {
                // Create an account belonging to an external user.
                dao.createExternal(newAccount.getUserId(), newAccount.getRemSigProvUsername(), newAccount.getRemSigProvTypeId(), this.getOrgId3(), con);
            }
            else
            {
                // Create an account belonging to an internal user.
                dao.createInternal(newAccount.getUserId(), newAccount.getSignMeIdentityId(), newAccount.getRemSigProvTypeId(), this.getOrgId3(), con);
            }
        }
        else
            throw wrongParameterCount();
        
        // Reached only when no check or DAO call above threw, so a rejected request never gets
        // here.
        this.getDefaultConfig().commit();
    }

    /*
     * Handle DELETE requests.
     */
    @Override
    protected void handleDelete(final RequestContext requestContext, final Connection con) throws SQLException, ServiceException, RestException
    {
        // Two parameters mean delete by user name; one parameter means delete by account IDs.
        if (this.getParamCount() == 2)
        {
            // Delete all signature accounts of a given user.

            // Check permission
            if (!this.hasDataRight(
                "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts"))
                throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to delete remote signature account.",
                    403);

            final String externName = this.getStringParam("Extern");
            final String internName = this.getStringParam("Intern");
            // At least one of the two names must be given; if both are, the external name wins
            // because it is tested first.
            if (StringUtil.isNullOrEmpty(externName) && StringUtil.isNullOrEmpty(internName))
                throw unknownParameter();

            long deletedAccounts = 0;
            final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, this.getRequestContext());

            if (StringUtil.hasText(externName))
            {
                // Delete all accounts belonging to the given external user.

                final ExternalUserDao2 dao2 = new ExternalUserDao2(requestContext, this.getRequestContext());
                // The external user is looked up only within the session's org, so a name from
                // another org yields not found.
                final ExternalUser user = dao2.findByUsername(externName, this.getOrgId3(), con);

                if (user == null)
                    throw itemNotFound("ExternalUser", externName);

                // Open sessions of the external user are invalidated before the accounts are
                // removed.
                for (final ExternalSignatureSession session : SessionServer.getInstance().findSessionsOfType(externName, 6, this.getOrgId3(), ExternalSignatureSession.class))
                    session.invalidate();
                // The returned count is both logged and reported back to the caller.
                deletedAccounts = dao.deleteByExternalUser(user.getId(), this.getOrgId3(), con);
                Logger.logSevere("Deleted " + deletedAccounts + " remote signature provider accounts for external username '"
                    + externName + "'.");

                this.result.put("deletedaccounts", deletedAccounts);
            }
            else
            {
                // Delete all accounts belonging to the given internal user.
                final SecSignID user = loadSecSignId(internName, requestContext, con);
                // An unknown internal name is reported as not found instead of deleting nothing.
                if (user == null)
                    throw itemNotFound("SecSignID", internName);

                deletedAccounts = dao.deleteByInternalUser(user.getUserIdId(), this.getOrgId3(), con);
                Logger.logSevere("Deleted " + deletedAccounts + " remote signature provider accounts for internal username '"
                    + internName + "'.");

                this.result.put("deletedaccounts", deletedAccounts);
            }

            this.getDefaultConfig().commit();
            // The cache is evicted only after the commit, in both delete paths.
            this.evictCache();
        }
        else if (this.getParamCount() == 1)
        {
            // Delete a signature account of a given id.

            final Long[] accountIds = getLongArrayParam(0);

            // Holders of the delete right remove all listed accounts in one matching delete;
            // others go account by account, each with an ownership check.
            if (this.hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts"))
            {
                // Preset to zero because deleteAccounts returns early without touching the result
                // when no ID matches an account in this org, e.g. IDs from a foreign org.
                this.result.put("deletedaccounts", 0L);
                deleteAccounts(accountIds, requestContext, con);
            }
            else
            {
                final List<Long> userIds = new ArrayList<>();

                // The first account the user may not delete, or that does not exist, throws and
                // stops the loop, so the commit call below is not reached.
                for (final Long id : accountIds)
                {
                    final Long userId = deleteSingleAccount(id, requestContext, con);
                    if (userId != null)
                        userIds.add(userId);
                }
                // Reports the number of requested IDs, e.g. three IDs give 3, since every ID
                // either was deleted or aborted the request.
                this.result.put("deletedaccounts", (long) ArrayUtils.getLength(accountIds));
            }

            // "deletedaccounts" reports the number of rows removed.
            this.getDefaultConfig().commit();
            this.evictCache();
        }
        else
            throw wrongParameterCount();
    }

    /**
     * Deletes all listed accounts that belong to the session's org in one statement and returns
     * the owners' internal and external user IDs, or null when nothing was deleted.
     */
    private final Pair<List<Long>, List<Long>> deleteAccounts(final Long[] accountIds, final RequestContext requestContext,
                                                              final Connection con) throws RestException, SQLException
    {
        // Null or empty input returns at once and writes no count into the result.
        if (accountIds == null || accountIds.length < 1)
            return null;

        final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, this.getRequestContext());

        final RemSigProvAccnt filter = new RemSigProvAccnt();
        // Scoping the filter to the session's org means IDs of other orgs simply do not match and
        // are not deleted.
        filter.setOrgId(this.getOrgId3());
        try
        {
            filter.addCondition("remSigProvAccntId", 12, Arrays.asList(accountIds));
        }
        catch (final DatabaseException e)
        {
            throw serverErrorWithCause("Could not delete the remote signature account", e);
        }

        // The matching accounts are loaded before deletion so their owners are still known
        // afterwards.
        final List<RemSigProvAccnt> oldAccounts = dao.findMatching(filter, con);
        if (oldAccounts.isEmpty())
            return null;

        try
        {
            final long deletedEntries = dao.deleteMatching(filter, con);
            Logger.logSevere("Deleted " + deletedEntries + " entries in RemSigProvAccnt.");
            // Overwrites the zero preset by the caller with the real number of deleted rows.
            this.result.put("deletedaccounts", deletedEntries);
        }
        catch (final ServiceException | SQLException e)
        {
            throw serverErrorWithCause("Could not delete the remote signature account", e);
        }

        final List<Long> userIds = new ArrayList<>();
        final List<Long> extUserIds = new ArrayList<>();

        for (final RemSigProvAccnt oldAccount : oldAccounts)
        {
            // An account with an internal user ID counts only in the first list, even if it also
            // has an external user ID.
            if (oldAccount.getUserId() != null)
                userIds.add(oldAccount.getUserId());
            else if (oldAccount.getExtUserId() != null)
                extUserIds.add(oldAccount.getExtUserId());
        }

        // The left list holds internal user IDs, the right list external user IDs.
        return Pair.of(userIds, extUserIds);
    }

    /**
     * Deletes one account after the owner or delete-right check and the org check, returning its
     * internal user ID, which may be null.
     */
    private final Long deleteSingleAccount(final Long accountId, final RequestContext requestContext,
                                           final Connection con) throws RestException
    {
        // Verify that the current user is allowed to delete the specified account
        final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, this.getRequestContext());
        RemSigProvAccnt oldAccount = null;
        try
        {
            // As in handleUpdate, lookup errors are logged and reported as a server error.
            oldAccount = dao.findById(accountId, con);
        }
        catch (final Exception e)
        {
            Logger.logStackTrace(e);
            throw serverErrorWithCause("Could not load the remote signature account", e);
        }

        // A missing ID aborts the whole request with not found, not just this one account.
        if (oldAccount == null)
            throw itemNotFound("RemSigProvAccnt", accountId);

        final Long sessionUserId = this.getSessionUserId();
        // Owners may delete their own account; anyone else needs the delete right.
        if (!sessionUserId.equals(oldAccount.getUserId())
            && !this.hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts"))
            throw new RestException(
                "User '" + CurrentUser.getUserName() + "' is not allowed to delete remote signature account.",
                403);

        // Even a user with the delete right cannot remove an account stored under another org.
        if (!this.getOrgId3().equals(oldAccount.getOrgId()))
            throw new RestException(
                "User '" + CurrentUser.getUserName() + "' is not allowed to  delete remote signature account in another org.",
                403);

        try
        {
            dao.delete(oldAccount, con);
        }
        catch (final ServiceException | SQLException e)
        {
            throw serverErrorWithCause("Could not delete the remote signature account", e);
        }

        // The user ID is read from the loaded account, because the deleted entity is no longer in
        // the database.
        return oldAccount.getUserId();
    }

    /*
     * Loads the requested remote signature provider account and returns a Map with the remote signature provider account details.
     *
     * @param accountId ID of the remote signature provider account
     *
     * @return the Map with details of the remote signature provider account
     *
     * @throws RestException if the user is not allowed to get the details of the remote signature provider account and
     *      diagnose information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> getAccountDetails(final Long accountId, final RequestContext requestContext, final Connection con) throws RestException, ServiceException, SQLException
    {
        // Verify the user data right.
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails"))
            throw new RestException(
                "User '" + CurrentUser.getUserName() + "' is not allowed to get details of a remote signature account.",
                403);

        // Check the parameter.
        if (accountId == null)
            throw parseError("Remote Signature Provider Account ID");

        // Find the Remote Signature Provider Account ID and get the related map.
        final RemSigProvAccntDao regAuthPinLetterDao = new RemSigProvAccntDao(requestContext, this.getRequestContext());
        final RemSigProvAccnt userAccount = regAuthPinLetterDao.findById(this.getLongParam(0), con);
        // An account of another org is reported as not found so its existence is not revealed; a
        // missing account passes this test unchanged.
        if (userAccount != null && !this.getOrgId3().equals(userAccount.getOrgId()))
            throw itemNotFound("RemSigProvAccnt", accountId);

        return RemSigProvAccntDao.toMap(userAccount);
    }

    /*
     * Returns a list  of the remote signature providers accounts.
     *
     * @return list of remote signature provider accounts.
     *
     * @throws RestException
     */
    private final Map<String, Object> listAccounts(final RequestContext requestContext, final Connection con) throws RestException, ServiceException, SQLException
    {
        // Verify the user data right.
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList"))
            throw new RestException(
                "User '" + CurrentUser.getUserName() + "' is not allowed to get list of a remote signature accounts.",
                403);

        // The result is keyed by account primary key as a string, with one details map per
        // account.
        final Map<String, Object> usersMap = new HashMap<>();
        final RemSigProvAccntDao dao = new RemSigProvAccntDao(requestContext, this.getRequestContext());
        List<RemSigProvAccnt> accounts = dao.findByOrgId(this.getOrgId3(), con);
        // An org with no accounts returns the empty map and skips the user lookups below.
        if (accounts.isEmpty())
            return usersMap;

        // External users are fetched in one query for all distinct IDs instead of once per
        // account.
        final Set<Long> extUserIds = accounts.stream()
            .map(RemSigProvAccnt::getExtUserId).filter(Objects::nonNull).collect(Collectors.toSet());

        // Collectors.toMap throws IllegalStateException if two loaded users share an ID.
        final Map<Long, ExternalUser> externalUsersMap = new ExternalUserDao2(requestContext, this.getRequestContext()).findByIds(extUserIds, this.getOrgId3(), con).stream()
            .collect(Collectors.toMap(ExternalUser::getId, Function.identity()));

        // The SecSignIDs are likewise loaded in one call for all distinct internal user IDs.
        final Set<Long> userIdIds = accounts.stream().map(RemSigProvAccnt::getUserIdId)
            .filter(Objects::nonNull).collect(Collectors.toSet());
        final List<SecSignID> secSignIds = new PasswordService(requestContext, this.getRequestContext()).findByUserIds(userIdIds, true, con);

        final Map<Long, SecSignID> secSignIdMap;
        // The empty case falls back to an empty HashMap, so later lookups return null instead of
        // failing.
        if (!secSignIds.isEmpty())
            secSignIdMap = secSignIds.stream().collect(Collectors.toMap(SecSignID::getUserIdId, Function.identity()));
        else
            secSignIdMap = new HashMap<>();

        for (final RemSigProvAccnt element : accounts)
        {
            final Map<String, Object> accountMap = buildAccountMap(element, secSignIdMap, externalUsersMap);
            usersMap.put(element.getPrimaryKey().toString(), accountMap);
        }

        return usersMap;
    }

    /**
     * Extends the DAO's map of an account with the provider name and a display name for its owner.
     */
    private static Map<String, Object> buildAccountMap(final RemSigProvAccnt element, final Map<Long, SecSignID> secSignIdMap, final Map<Long, ExternalUser> externalUsersMap)
    {
        final Map<String, Object> userMap = RemSigProvAccntDao.toMap(element);
        userMap.put("remsigprovidername", RemSigProvTypeDao.getProviderName(element.getRemSigProvTypeId()));

        // Both name keys are always present, so an owner that cannot be resolved shows as null.
        userMap.put("externalusername", null);
        userMap.put("secsignidusername", null);

        // An external user ID takes priority; the SecSignID name is only used when no external
        // user ID is set.
        if (element.getExtUserId() != null)
        {
            final ExternalUser externalUser = externalUsersMap.get(element.getExtUserId());
            if (externalUser != null)
            {
                // Falls back to the stored SHA-256 value when no plain email address is kept.
                if (externalUser.getEmailAddress() != null)
                    userMap.put("externalusername", externalUser.getEmailAddress());
                else
                    userMap.put("externalusername", externalUser.getEmailAddressSha256());
            }
        }
        else if (element.getUserId() != null)
        {
            final SecSignID sid = secSignIdMap.get(element.getUserId());
            if (sid != null)
                userMap.put("secsignidusername", sid.getUserName());
        }

        return userMap;
    }

    /*
     * Creates a new RemSigProvAccnt with the data from the REST request.
     *
     * @return the RemSigProvAccnt
     */
    private final RemSigProvAccnt buildAccountFromRequest()
    {
        // Builds an unsaved account from the request; a non-numeric user or provider type ID makes
        // Long.valueOf throw NumberFormatException.
        final RemSigProvAccnt data = new RemSigProvAccnt();

        // The org is always taken from the session, never from request parameters.
        data.setOrgId(this.getOrgId3());
        data.setUserIdId(Long.valueOf(this.getRequestParam("useridid")));
        data.setRemSigProvTypeId(Long.valueOf(this.getRequestParam("remsigprovtypeid")));
        data.setRemSigProvUsername(this.getRequestParam("remsigprovusername"));
        // Both the provider username and the sign-me identity are copied; which one is used is
        // decided later by whether the username has text.
        data.setSignMeIdentityId(this.getRequestParam("signmeidentityid"));

        return data;
    }

    /**
     * Every HTTP method is accepted; unsupported parameter counts are rejected inside the
     * handlers.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    public Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }

    @Override
    public StringBuilder getEmptyHtml()
    {
        // Only the list view has an HTML rendering, under the "remsigaccounts" template name; with
        // URL parameters no HTML is produced.
        return this.hasUrlParams() ? null : renderMap(this.result, "remsigaccounts", true);
    }
}
