/*
 * Serves REST requests for PIN accounts under /rest/v1/PINAccount. The inherited read, update and
 * delete hooks dispatch to private operations by URL parameter count and by the "update" request
 * parameter. Each operation first checks a named data right and throws a 403 RestException without
 * it. It then works through PinDao and other DAOs on the given Connection, limited to the caller's
 * organisation from getOrgId3. Reads and account creation leave a map in this.result, which
 * getEmptyHtml renders into HTML templates, so rendering needs the request to have been handled
 * first. Status and group updates, binding creation and account deletion then remove the account's
 * PinAuthenticationCache entry by name.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.acme.bo.AcmeClient;
import welroren.acme.bo.AcmeExtAccntBind;
import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

public class PinAccountRestResource extends UserResource {
    /**
     * Base path of the resource; buildUserUrl appends an account ID to it.
     */
    private static String pinAccountPath = "/rest/v1/PINAccount";

    /**
     * Joins the base path and the ID with a slash, e.g. 42 gives "/rest/v1/PINAccount/42". A null
     * ID becomes an empty string through Objects.toString, leaving a trailing slash.
     */
    public static String buildUserUrl(Object id) {
        return pinAccountPath + "/" + Objects.toString(id, "");
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {
        // The first URL parameter, read as a long, selects one account's detail map; without URL
        // parameters the filtered, paged account list is built.
        if (hasUrlParams()) {
            this.result = buildUserIdQuery(getLongParam(0), ctx, con);
        } else {
            this.result = getUserList(ctx, con);
        }
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {
        // With URL parameters the "update" request parameter picks the change, and none of these
        // branches sets this.result. Any other update value does nothing. Without URL parameters a
        // new account is created and its map becomes the result.
        if (hasUrlParams()) {
            Long id = getLongParam(0);
            String update = getRequestParam("update");
            if ("status".equals(update)) {
                getExtPersonData(id, ctx, con);
            } else if ("groups".equals(update)) {
                updatePinAccountGroups(id, ctx, con);
            } else if ("pin".equals(update)) {
                // updatePin reads the account ID from URL parameter 0 itself and takes the new PIN
                // from the "pin" request parameter.
                updatePin(null, getRequestParam("pin"), ctx, con);
            } else if ("acme-eab".equals(update)) {
                createAcmeEabBinding(id, ctx, con);
            }
        } else {
            this.result = createAccountRequest(ctx, con);
        }
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {
        if (!hasUrlParams()) {
            throw wrongParameterCount();
        }
        // Exactly three URL parameters of the form <id>/acme-eab/<kid> delete one binding by its
        // key ID, if it belongs to that account of the caller's organisation. Any other form is read as a list of account IDs to delete.
        if (getParamCount() == 3 && getParamAt(1).equals("acme-eab")) {
            deleteAcmeEabBinding(getLongParam(0), getLongParam(2), ctx, con);
        } else {
            deleteUsers(getLongArrayParam(0), ctx, con);
        }
    }

    /**
     * Builds a template Pin from the request's name, status and plugin filters and reads at most
     * start plus page length rows. It counts the full match set when the page may be cut off,
     * clamps the start index, and returns the selected rows keyed by Pin ID. Paging metadata is
     * added for HTML output.
     */
    private final Map<String, Object> getUserList(RequestContext ctx, Connection con) throws SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.getPINAccountList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of pin accounts.", 403);
        }
        long startTime = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        // A name filter is lowercased and later wrapped in % signs for the ExtAccountName
        // condition. filterData only feeds the final log line.
        String trimToNull = getRequestParam("name");
        boolean hasUserName = StringUtil.hasText(trimToNull);
        StringBuilder filterData = null;
        if (hasUserName) {
            trimToNull = trimToNull.toLowerCase();
            filterData = new StringBuilder("'name=" + trimToNull + "'");
        }
        Long status = null;
        String sStatus = StringUtil.trimToNull(getRequestParam("status"));
        if (sStatus != null) {
            // Long.decode also accepts forms such as "0x10" and throws NumberFormatException for
            // text that is not a number.
            status = Long.decode(sStatus);
            if (filterData == null) {
                filterData = new StringBuilder();
            }
            filterData.append("'").append("status").append("=").append(status).append("'");
        }
        // Null when the parameter is absent; then no plugin condition is added at all.
        Boolean showPluginAccounts = getBooleanFirst("showpluginaccounts");
        Long resultStart = getResultListStart();
        Long maxLen = getResultListMaxLen();
        String orderProp = getSortColumn("ExtAccountName");
        boolean ascending = isSortAsc(false);
        PinDao dao = new PinDao(ctx, getRequestContext());
        Pin templ = new Pin();
        templ.setOrgId(getOrgId3());
        if (hasUserName) {
            try {
                // A name that the caller typed sets a function pattern on ExtAccountName before
                // the name condition is added, and a DatabaseException from either becomes a
                // server error.
                templ.addWhereFunctionPattern("ExtAccountName", 23);
                templ.addCondition("ExtAccountName", 5, '%' + trimToNull + '%');
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Cannot set pattern condition for PIN pattern", ex);
            }
        }
        if (showPluginAccounts != null) {
            try {
                // With a name filter, the plugin condition goes on a separate Pin and is joined to
                // templ through addAndPattern, so both conditions on ExtAccountName are combined.
                // Without a name filter it is added to templ directly.
                Pin onParts = hasUserName ? new Pin() : templ;
                // True and false choose two different condition codes against the same "PLUGIN_%"
                // pattern.
                if (ObjectUtils.isTrue(showPluginAccounts)) {
                    onParts.addCondition("ExtAccountName", 5, "PLUGIN_%");
                } else {
                    onParts.addCondition("ExtAccountName", 14, "PLUGIN_%");
                }
                if (hasUserName) {
                    templ.addAndPattern(onParts);
                }
            } catch (DatabaseException ex2) {
                throw serverErrorWithCause("Cannot set pattern condition for PIN pattern", ex2);
            }
        }
        if (status != null) {
            // The status filter attaches a UserStatus pattern on table userStatus, with the
            // requested type ID, to templ's userIdId column. A second UserStatus serves as its
            // select pattern.
            UserStatus condStatus = new UserStatus();
            condStatus.setTableName("userStatus");
            condStatus.setUserStatusTypeId(status);
            UserStatus uStatus = new UserStatus();
            uStatus.setUserIdId(1L);
            condStatus.setSelectPattern(uStatus);
            try {
                templ.addCondition("userIdId", 12, condStatus);
            } catch (DatabaseException ex3) {
                throw serverErrorWithCause("Cannot set pattern condition for PIN pattern", ex3);
            }
        }
        // The sort column is trimmed and joined with the direction, e.g. "ExtAccountName DESC".
        templ.setOrderBy(orderProp.trim() + " " + (ascending ? "ASC" : "DESC"));
        if (null != maxLen) {
            // Paging is done in memory by skipping rows, so the fetch limit is the page length
            // plus the start. For example, start 40 and length 20 fetch 60 rows, and the loop
            // below skips the first 40.
            long maxValNeeded = maxLen.longValue();
            if (null != resultStart) {
                maxValNeeded += resultStart.longValue();
            }
            templ.setMaxBoNr(maxValNeeded);
        }
        List<Pin> users = dao.findByPattern(templ, con);
        long nFilteredUsers = users.size();
        // If the fetched list reaches the page length, more rows may exist. The limit and ordering
        // are cleared and a count query supplies the total. If counting fails, the fetched size is
        // kept as the total.
        if (null != maxLen && maxLen.longValue() <= nFilteredUsers) {
            templ.setMaxBoNr(0L);
            templ.setOrderBy(null);
            try {
                nFilteredUsers = dao.countByPattern(templ, con);
            } catch (Exception e) {
                Logger.logStackTrace(e);
                nFilteredUsers = users.size();
            }
            Logger.logSevere("The query for PIN accounts has " + nFilteredUsers + " results but only the first " + maxLen + " will be returned.");
        }
        long usersStart = 0;
        if (null != resultStart) {
            // A start beyond the total is moved down to the last page boundary. For example, total
            // 45, length 20 and start 100 give (45 / 20) * 20 = 40. Without a requested length,
            // the inherited defaultResultListMaxLen is used. A negative start becomes 0.
            if (resultStart.longValue() > nFilteredUsers) {
                long resultListMaxLen = maxLen == null ? defaultResultListMaxLen : maxLen.longValue();
                resultStart = Long.valueOf((nFilteredUsers / resultListMaxLen) * resultListMaxLen);
            } else if (resultStart.longValue() < 0) {
                resultStart = 0L;
            }
            usersStart = resultStart.longValue();
        }
        // Rows before usersStart are skipped. The fetch limit bounds the end, so the loop has no
        // upper index of its own.
        if (!users.isEmpty()) {
            long i = 0;
            Iterator<Pin> it = users.iterator();
            while (it.hasNext()) {
                Pin d = it.next();
                if (i >= usersStart) {
                    Map<String, Object> pu = new HashMap<>();
                    pu.put("id", d.getId());
                    pu.put("useridid", d.getUserIdId());
                    pu.put("name", d.getExtAccountName());
                    pu.put("type", 4L);
                    Map<String, Object> extStatus = null;
                    try {
                        // A failure to read one account's status is logged and leaves a null
                        // status for that entry instead of failing the whole list.
                        extStatus = getUserStatus(d.getUserIdId(), false, ctx, con);
                    } catch (Exception e2) {
                        Logger.logStackTrace(e2);
                    }
                    pu.put("status", extStatus);
                    result.put(String.valueOf(d.getId()), pu);
                }
                i++;
                // Reports progress after every 200 rows walked, skipped ones included.
                if (i % 200 == 0) {
                    Logger.logSevere("So far " + i + " PIN accounts search results match the query.");
                }
            }
        }
        // These keys sit beside the account entries, and renderListView tells the two apart by
        // value type.
        if (isHtml()) {
            result.put("overallResultCount", Long.valueOf(nFilteredUsers));
            result.put("resultListMaxLen", maxLen);
            result.put("resultListStartIndex", resultStart);
        }
        long duration = System.currentTimeMillis() - startTime;
        if (filterData != null) {
            Logger.logInfo("REST '" + getPackagePath() + "' in " + duration + " milliseconds processed with filter " + filterData);
        } else {
            Logger.logInfo("REST '" + getPackagePath() + "' in " + duration + " milliseconds processed with no filter.");
        }
        return result;
    }

    /**
     * Loads the PIN account of the caller's organisation and its user ID. It adds the ACME
     * external account bindings keyed by binding ID and the user's groups keyed by group name,
     * then the user status.
     */
    private final Map<String, Object> buildUserIdQuery(Long id, RequestContext ctx, Connection con) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of pin account.", 403);
        }
        IncomingHttpRequest hr = getRequest();
        PinDao dao = new PinDao(ctx, getRequestContext());
        Pin pin;
        try {
            pin = dao.getPin(id, getOrgId3(), con);
        } catch (Exception e) {
            // Any failure from getPin, not only a missing row, is answered with 404.
            throw new RestException("PIN account could not be found", 404, e);
        }
        UserId userId = loadUserId(pin.getUserIdId(), true, ctx, con);
        checkUserId(userId);
        Map<String, Object> pu = toPinMap(pin);
        AcmeBindingDao acmeBindingDao = DaoFactory.getDao(AcmeBindingDao.class);
        AcmeExtAccntBind accntBindingPattern = new AcmeExtAccntBind();
        accntBindingPattern.setUserIdId(userId.getId());
        List<AcmeExtAccntBind> accntBindings;
        try {
            accntBindings = acmeBindingDao.findMatching(accntBindingPattern, con);
        } catch (SQLException ex) {
            // A database error while reading bindings is reported with status 404, as coded here.
            throw new RestException("Could not read the ACME external account bindings of the PIN account from the database.", 404, ex);
        }
        Map<String, Object> eabsMap = new HashMap<>();
        for (AcmeExtAccntBind accntBinding : accntBindings) {
            Map<String, Object> extAccntBindingMap = toAcmeEabMap(accntBinding);
            eabsMap.put(String.valueOf(accntBinding.getId()), extAccntBindingMap);
        }
        pu.put("acme-eab", eabsMap);
        UserGroupDao ugDao = DaoFactory.getDao(UserGroupDao.class);
        List<UserGroup> userGroups = ugDao.findGroupsOfUser(pin.getUserIdId(), false, true, con);
        Map<String, Object> ugroups = new HashMap<>();
        for (UserGroup ug : userGroups) {
            Map<String, Object> group = toUserGroupMap(ug, con);
            ugroups.put(ug.getName(), group);
        }
        // With a "groups" request parameter only the group map is returned, and the status lookup
        // below is skipped.
        if (hr.hasParam("groups")) {
            return ugroups;
        }
        pu.put("groups", ugroups);
        pu.put("status", getUserStatus(pin.getUserIdId(), true, ctx, con));
        return pu;
    }

    /**
     * Creates an account from the "name" and "pin" request parameters through UserIdManager. A
     * UserId carrying the session user's ID and the organisation's short name are passed along.
     * The permission error is thrown before the try block and keeps its 403. Any exception inside,
     * including one from ExtUserGroupHandler.checkResult, becomes a 500 carrying the original
     * message.
     */
    private final Map<String, Object> createAccountRequest(RequestContext ctx, Connection con) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.createPINAccount")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create pin account.", 403);
        }
        try {
            String account = getRequestParam("name");
            String pin = getRequestParam("pin");
            Long orgId = getOrgId3();
            UserId userId = new UserId();
            userId.setId(getSessionUserId());
            ReqCreateAccount createAccount = new ReqCreateAccount();
            createAccount.setAccount(account);
            createAccount.setPIN(pin);
            createAccount.setOrgShortName(ctx.getOrgShortName(orgId, con));
            ResCreateAccount resAccount = new UserIdManager(ctx, getRequestContext()).createAccount(con, userId, orgId, createAccount);
            ExtUserGroupHandler.checkResult(resAccount);
            Pin pin2 = resAccount.getPin();
            return toPinMap(pin2);
        } catch (Exception e) {
            throw new RestException("PIN account cannot be created: " + e.getMessage(), 500, e);
        }
    }

    /**
     * Changes nothing, without error, when there is no session user ID or the new PIN is null or
     * empty. Otherwise it loads the account named by URL parameter 0 within the organisation and
     * calls changePin for its user ID. Any exception in that path becomes a 500.
     */
    private final void updatePin(String id, String pin, RequestContext ctx, Connection con) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccount")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update pin account.", 403);
        }
        try {
            if (getSessionUserId() != null) {
                PinDao pinDao = new PinDao(ctx, getRequestContext());
                Long userIdId = getLongParam(0);
                if (pin != null && !pin.isEmpty()) {
                    Pin newPin = pinDao.getPin(userIdId, getOrgId3(), con);
                    UserId aUserId = new UserId();
                    aUserId.setId(newPin.getUserIdId());
                    ReqChangePin reqChangePin = new ReqChangePin();
                    reqChangePin.setNewPIN(pin);
                    pinDao.changePin(con, aUserId, reqChangePin, false);
                }
            }
        } catch (Exception e) {
            throw new RestException("PIN account cannot be updated: " + e.getMessage(), 500, e);
        }
    }

    /**
     * Sets the account's user status from the "status" request parameter, with a justification
     * that defaults to an empty string, and then drops its cache entry.
     */
    private final void getExtPersonData(Long id, RequestContext ctx, Connection con) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update pin account status.", 403);
        }
        PinDao dao = new PinDao(ctx, getRequestContext());
        Pin pin = dao.getPin(id, getOrgId3(), con);
        // Integer.parseInt throws NumberFormatException when "status" is missing or not a number,
        // before anything is changed.
        int status = Integer.parseInt(getRequestParam("status"));
        String justification = StringUtil.nullToEmpty(getRequestParam("justification"));
        Logger.logInfo("Update user status for pin account  '" + pin.getExtAccountName() + "' to " + UserStatus.getUserStatusAsString(status) + '.');
        changeUserStatus(pin.getUserIdId(), null, null, status, justification, ctx, con);
        PinAuthenticationCache.removeByAccount(pin.getExtAccountName());
    }

    /**
     * Creates a binding for the account's user ID with a fresh HMAC key. No result map is set.
     */
    private final void createAcmeEabBinding(Long pinId, RequestContext ctx, Connection con) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccountAcmeEab")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create an ACME external account binding for a PIN account.", 403);
        }
        PinDao dao = new PinDao(ctx, getRequestContext());
        Pin pin = dao.getPin(pinId, getOrgId3(), con);
        AcmeBindingDao acmeBindingDao = DaoFactory.getDao(AcmeBindingDao.class);
        AcmeExtAccntBind accntBinding = new AcmeExtAccntBind();
        accntBinding.setUserIdId(pin.getUserIdId());
        // 48 random bytes from the request context's secure random source give a 64-character
        // Base64 key.
        accntBinding.setEabHmacKey(Base64Util.encode(RequestContext.getSecureRandom().randomBytes(48)));
        try {
            acmeBindingDao.insert(accntBinding, con);
        } catch (Exception e) {
            throw new RestException("ACME external account binding could not be stored in the database.", 500, e);
        }
        // The key ID logged here is the binding's ID read after the insert.
        Logger.logInfo("Created an ACME external account binding with key ID " + accntBinding.getId() + " for PIN account '" + pin.getExtAccountName() + "'.");
        PinAuthenticationCache.removeByAccount(pin.getExtAccountName());
    }

    /**
     * Loads the account within the organisation, passes the whole request parameter set to
     * buildUserGroupUpdate for its user ID, and applies the result.
     */
    private final void updatePinAccountGroups(Long id, RequestContext ctx, Connection con) throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update groups of pin account.", 403);
        }
        PinDao dao = new PinDao(ctx, getRequestContext());
        Pin account = dao.getPin(id, getOrgId3(), con);
        Logger.logInfo("Update user role for pin account  '" + account.getExtAccountName() + "'.");
        applyUserGroups(buildUserGroupUpdate(account.getUserIdId(), getParameters()), ctx, con);
        PinAuthenticationCache.removeByAccount(account.getExtAccountName());
    }

    /**
     * Per ID the order is: check the account exists in the caller's organisation, delete its PinError, PluginReg and
     * AccessToken rows, then the Pin row, then its UserId, then the cache entry. Dependent rows go
     * before the Pin row they refer to. The Pin delete must hit exactly one row. A null array does
     * nothing.
     */
    private final void deleteUsers(Long[] userIds, RequestContext ctx, Connection con) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.deletePINAccount")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete pin account.", 403);
        }
        if (userIds == null) {
            return;
        }
        UserIdManager mgr = new UserIdManager(ctx, getRequestContext());
        PinDao dao = new PinDao(ctx, getRequestContext());
        PinErrorService pinErrorService = new PinErrorService(ctx, getRequestContext());
        PluginRegDao pluginDao = new PluginRegDao(ctx, getRequestContext());
        AccessTokenDao atDao = new AccessTokenDao(ctx, getRequestContext());
        for (Long id : userIds) {
            Pin tmpPin = dao.findById(id, con);
            // An account of another organisation is reported exactly like a missing one, with 404.
            if (tmpPin == null || !getOrgId3().equals(tmpPin.getOrgId())) {
                throw itemNotFound("PINAccount", (Object) id);
            }
            PinError de = new PinError();
            de.setPinId(id);
            // An exception for one ID stops the loop, and IDs earlier in the array have already
            // gone through all these steps on con.
            long res = pinErrorService.deleteMatching(de, con);
            Logger.logSevere("Deletes " + res + " entries in PinError to delete PIN accounht with ID '" + id + "'.");
            PluginReg pr = new PluginReg();
            pr.setPinId(id);
            res = pluginDao.deleteMatching(pr, con);
            Logger.logSevere("Deletes " + res + " entries in PluginReg to delete PIN accounht with ID '" + id + "'.");
            AccessToken token = new AccessToken();
            token.setPinId(id);
            res = atDao.deleteMatching(token, con);
            Logger.logSevere("Deletes " + res + " entries in AccessToken to delete PIN accounht with ID '" + id + "'.");
            Pin pattern = new Pin();
            pattern.setId(id);
            long nDeleted = dao.deletePin(pattern, con);
            // No deleted row means 404, and more than one means 500, so any other count stops
            // before the UserId is touched.
            if (nDeleted == 0) {
                throw itemNotFound("Pin", (Object) id);
            }
            if (nDeleted > 1) {
                throw new RestException("Cannot delete PIN account. Deleted " + nDeleted + " number of PIN accounts for ID '" + id + "'. Must be exactly 1!", 500);
            }
            UserIdDeleteParams userId = new UserIdDeleteParams();
            // The user id comes from the Pin loaded before the Pin row was deleted.
            userId.setUserIdId(Integer.valueOf(tmpPin.getUserIdId().intValue()));
            try {
                mgr.deleteUserId(userId, con);
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Could not delete the UserID belonging to the removed PIN with ID '" + id + "'", ex);
            }
            PinAuthenticationCache.removeByAccount(tmpPin.getExtAccountName());
        }
    }

    /**
     * Only a binding of the PIN account in the caller's organisation is deleted, else 404. ACME
     * clients created with this binding are deleted before the binding itself. The binding
     * delete must remove exactly one row, otherwise the request ends with 500.
     */
    private final void deleteAcmeEabBinding(Long pinId, Long keyId, RequestContext ctx, Connection con) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.deletePINAccountAcmeEab")) {
            throw new RestException("The user '" + CurrentUser.getUserName() + "' is not allowed to delete an ACME external account binding.", 403);
        }
        // The null check covers getPin returning null; an account outside the organisation is also
        // not found.
        Pin owner = new PinDao(ctx, getRequestContext()).getPin(pinId, getOrgId3(), con);
        if (owner == null) {
            throw itemNotFound("PINAccount", (Object) pinId);
        }
        AcmeExtAccntBind ownedPattern = new AcmeExtAccntBind();
        ownedPattern.setId(keyId);
        ownedPattern.setUserIdId(owner.getUserIdId());
        // The pattern combines the key ID with the owner's user ID, so a key ID that belongs to
        // another account yields 404 before anything is deleted.
        if (DaoFactory.getDao(AcmeBindingDao.class).findMatching(ownedPattern, con).isEmpty()) {
            throw itemNotFound("acme-eab", (Object) keyId);
        }
        Logger.logInfo("Will delete the ACME external account binding with kid " + keyId + '.');
        AcmeClientDao acmeClientDao = DaoFactory.getDao(AcmeClientDao.class);
        AcmeClient acmeClientPattern = new AcmeClient();
        // ACME clients that refer to this binding are matched by its ID and removed first.
        acmeClientPattern.setAcmeExtAccntBindId(keyId);
        try {
            long extAccntBindingsDeleted = acmeClientDao.deleteMatching(acmeClientPattern, con);
            Logger.logNotice("Deleted " + extAccntBindingsDeleted + " ACME clients which had been created with the external account binding with kid " + keyId + " from the database.");
            AcmeBindingDao acmeBindingDao = DaoFactory.getDao(AcmeBindingDao.class);
            AcmeExtAccntBind accntBindingPattern = new AcmeExtAccntBind();
            accntBindingPattern.setId(keyId);
            try {
                long extAccntBindingsDeleted2 = acmeBindingDao.deleteMatching(accntBindingPattern, con);
                // Any count other than exactly 1 ends the request with 500.
                if (1 != extAccntBindingsDeleted2) {
                    throw new RestException("Deleted " + extAccntBindingsDeleted2 + " ACME external account bindings with kid " + keyId + " from the database instead of 1.", 500);
                }
            } catch (SQLException ex) {
                throw new RestException("ACME external account binding with kid " + keyId + " could not be deleted from the database.", 500, ex);
            }
        } catch (SQLException ex2) {
            throw new RestException("ACME client which had been created with the external account binding with ki=" + keyId + " could not be deleted from the database.", 500, ex2);
        }
    }

    /** The binding with its key ID (the row id) and HMAC key; the key ID is what deleteAcmeEabBinding takes. */
    private static Map<String, Object> toAcmeEabMap(AcmeExtAccntBind binding) {
        final Map<String, Object> map = new HashMap<>();
        map.put("keyid", binding.getId());
        map.put("useridid", binding.getUserIdId());
        // The HMAC key is returned in the same Base64 form in which createAcmeEabBinding stored
        // it.
        map.put("eabhmackey", binding.getEabHmacKey());
        return map;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // Uses the same URL parameter test as handleRequest, so the chosen template matches the
        // shape of this.result.
        if (hasUrlParams()) {
            return renderDetailsView();
        }
        return renderListView();
    }

    private final StringBuilder renderListView() {
        StringBuilder builderComplete = renderUserList("pinaccount");
        // Fills the list frame's placeholders from this.result first, then appends one item per
        // account entry.
        StringUtil.replacePatterns(builderComplete, fillListParams(new HashMap(), this.result));
        List<String> keyList = new ArrayList<>(this.result.keySet());
        StringBuilder patternPinaccountItem = getPattern("pattern/pattern_pinaccount_listitem.html");
        for (String key : keyList) {
            Object element = this.result.get(key);
            // Only HashMap values are account entries. The paging values put beside them, a Long
            // and possibly null, are skipped here.
            if (element instanceof HashMap) {
                Map<String, Object> item = (Map) element;
                Map<String, String> sitem = toStringMap(item);
                // A missing status becomes an empty map. The shadow flag is "true" only when the
                // status map holds a non-null "shadow" value.
                Map<String, Object> sstatus = item.get("status") == null ? new HashMap<>() : (Map) item.get("status");
                mergeStringMap(sitem, sstatus);
                sitem.put("%shadowuserstatus%", Boolean.toString(sstatus.get("shadow") != null));
                StringBuilder itemHtml = new StringBuilder(patternPinaccountItem);
                StringUtil.replacePatterns(itemHtml, sitem);
                builderComplete.append(itemHtml);
            }
        }
        builderComplete.append(getPattern("pattern/pattern_listview_end.html"));
        return builderComplete;
    }

    private final StringBuilder renderDetailsView() {
        // Scalar values fill the details template first. Then the groups, status and ACME binding
        // maps are rendered separately and replace the %groupsitem%, %statusitem% and
        // %acme_eab_item% placeholders.
        StringBuilder builderComplete = getPattern("pattern/pattern_pinaccount_details.html");
        StringUtil.replacePatterns(builderComplete, toStringMap(this.result));
        StringBuilder groupsDetails = HtmlPage.renderGroups(this, (Map) this.result.get("groups"));
        StringBuilder statusDetails = renderStatusItem((Map) this.result.get("status"));
        StringBuilder externalRolesDetails = HtmlPage.renderAcmeEabItem(this, (Map) this.result.get("acme-eab"));
        Map<String, String> subtemplates = new HashMap<>();
        subtemplates.put("%groupsitem%", groupsDetails.toString());
        subtemplates.put("%statusitem%", statusDetails.toString());
        subtemplates.put("%acme_eab_item%", externalRolesDetails.toString());
        StringUtil.replacePatternsFlagged(builderComplete, subtemplates, false);
        return builderComplete;
    }
}
