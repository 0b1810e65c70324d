/*
 * Reads and replaces the current org's four eyes principle settings, one active flag per named
 * data process. A read starts from a fixed list of known process names, each set to false, and
 * then copies in the active flags of the org's stored rows. An update first deletes all of the
 * org's rows. If enabling, it inserts one row per matching request parameter; if not, it can also
 * clear the org's shadow tables. Every update ends by evicting the four eyes cache, and delete
 * requests are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.FourEyesPrncplConf;

/**
 * Rest entpoint for the content of the four eyes principle configuration. It allows to update the configuration and read it.
 */
public class FourEyesPrincipleConfigHandler extends RestRequest {


    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws SQLException, RestException {
        // The configuration is per org and has no path id, so any url parameter is rejected as a
        // wrong parameter count.
        if (hasUrlParams())
            throw wrongParameterCount();

        if (!hasDataRight("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get four eyes principle configuration.", 403);
        }

        final Long orgId = getOrgId();

        Logger.logInfo("Get four eyes principle config for org " + orgId + " by user " + CurrentUser.getUserName());
        // LinkedHashMap keeps insertion order, so the rendered result lists "enabled" before
        // "items" and the items in the order they are put below.
        Map<String, Object> mapFourEyesPrinciple = new LinkedHashMap<>();

        Map<String, Object> mapItems = new LinkedHashMap<>();

        // These keys are the complete set of items the read reports; each starts as false, and
        // stored rows can only change values of keys already listed here.
        mapItems.put("welroren.secsignid.rest.v1.User.updateUserStatus",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.User.lockUser",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.User.unlockUser",Boolean.FALSE);

        mapItems.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.PINAccount.lockUser",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.PINAccount.unlockUser",Boolean.FALSE);

        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatus",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.blockSecSignID",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",Boolean.FALSE);

        mapItems.put("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.User.deleteUserContact",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.deleteUserContact",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.resetUserPassword",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",Boolean.FALSE);

        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",Boolean.FALSE);
        mapItems.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", Boolean.FALSE);


        // check four eyes principle config
        final FourEyesPrincipleDao fourEyesDao = new FourEyesPrincipleDao(context, getRequestContext());
        // Only the org id is set on the filter, so the lookup is scoped to the current org's rows.
        final FourEyesPrncplConf fourEyesPrncplConfFilter = new FourEyesPrncplConf();
        fourEyesPrncplConfFilter.setOrgId(orgId);
        List<FourEyesPrncplConf> fourEyesConfList = fourEyesDao.findMatching(fourEyesPrncplConfFilter, connection);
        // "enabled" depends only on whether any row exists, not on the rows' active values: a
        // single stored row with active false still yields enabled true.
        if (fourEyesConfList.isEmpty()) {
            // four eyes principle is disabled
            mapFourEyesPrinciple.put("enabled", Boolean.FALSE);
            mapFourEyesPrinciple.put("items", mapItems);
        } else {

            for(FourEyesPrncplConf item: fourEyesConfList){
                String dataProcessName = item.getDataProcessName();
                // Every known key holds a non-null FALSE, so a null here means the stored name is
                // not in the list; such rows are logged and skipped rather than added to the
                // output.
                if(mapItems.get(dataProcessName) == null ){
                    Logger.logWarning("Four eyes principle item from database '" + dataProcessName  + "' is not valid.");
                } else {
                    // If two rows share a name, the later one in the list wins.
                    mapItems.put(dataProcessName, item.getActive());
                }
            }

            mapFourEyesPrinciple.put("enabled", Boolean.TRUE);
            mapFourEyesPrinciple.put("items", mapItems);
        }

        result =  mapFourEyesPrinciple;
    }


    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        // Unlike the read, the right check comes before the url parameter check, so a caller
        // without the right gets 403 even with a bad path.
        if (!hasDataRight("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration")) {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to update four eyes principle configuration.", 403);
        }
        Logger.logInfo("Update four eyes principle configuration.");

        if (hasUrlParams())
            throw wrongParameterCount();

        final Long orgId = getOrgId();
        final Long modifiedBy;
        final Date changedAt;
        // Deleting by the org-only filter runs before the enable flag is read, so every update
        // replaces the whole configuration, and a disabling update leaves the org with no rows
        // (read back as disabled).
        final FourEyesPrincipleDao fourEyesDao = new FourEyesPrincipleDao(context, getRequestContext());
        final FourEyesPrncplConf fourEyesPrncplConfFilter = new FourEyesPrncplConf();
        fourEyesPrncplConfFilter.setOrgId(orgId);
        // delete everything currently configured for four eyes principle
        fourEyesDao.delete(fourEyesPrncplConfFilter, connection);
        // fill table FourEyesPrncplConf from request
        if (Boolean.parseBoolean(getRequestParam("enable-foureyes-principle"))) {
            // One user id and one timestamp are shared by all rows inserted in this request.
            modifiedBy = getSessionUserId();
            changedAt = new Date();
            // insert entries into table
            Set<String> items = getParameters().keySet();
            for (String currentItem: items) {
                // Only parameters with this prefix become rows, so control parameters such as
                // enable-foureyes-principle are skipped; the prefix is not checked against the
                // read list, and unknown names are stored and later logged as invalid on read.
                if (currentItem.startsWith("welroren.secsignid.rest")) {
                    FourEyesPrncplConf prncplEntry = new FourEyesPrncplConf();
                    prncplEntry.setDataProcessName(currentItem);
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text or a missing value stores false.
                    Boolean isActive = Boolean.valueOf(getRequestParam(currentItem));
                    prncplEntry.setActive(isActive);
                    prncplEntry.setOrgId(orgId);
                    prncplEntry.setDateChanged(changedAt);
                    prncplEntry.setModifiedBy(modifiedBy);
                    try {
                        fourEyesDao.insert(prncplEntry, connection);
                    } catch (DatabaseException e) {
                        // A database failure on any single entry ends the loop and is reported as
                        // a 500 naming the entry that failed.
                        throw new RestException("Cannot insert entry '" + currentItem + "' into table FourEyesPrncplConf: " + e.getMessage(), 500, e);
                    }
                }
            }

        } else  {

            // Shadow data is cleared only on a disabling update that also sends
            // delete-confirmation-items=true; each DAO returns the number of removed rows for that
            // org, which is logged.
            if(Boolean.parseBoolean(getRequestParam("delete-confirmation-items"))) {
                final Long deletedTenantId = getOrgId();
                Logger.logInfo("Deleted " + new UserStatusShadowDao(context, null).deleteShadowsByOrgId(deletedTenantId, connection) + " entries in user status shadow table.");
                Logger.logInfo("Deleted " + new ProfileShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in profile shadow table.");
                Logger.logInfo("Deleted " + new SecSignIdShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in secsign id shadow table.");
                Logger.logInfo("Deleted " + new PersonShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in person shadow table.");
                Logger.logInfo("Deleted " + new ContactShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in contact shadow table.");
                Logger.logInfo("Deleted " + new ExtPersonDataShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in ext person data shadow table.");
                Logger.logInfo("Deleted " + new MobileDeviceShadowDao(context, null).deleteByOrgId(deletedTenantId, connection) + " entries in mobile device shadow table.");
            }
        }

        // Clean up 4 eyes principles' cache
        evictCache();
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection con) throws RestException {

        // DELETE is always refused, since an update with enable-foureyes-principle false already
        // removes the whole configuration.
        throw methodNotAllowed();

    }

    /**
     * Only read and update are allowed, matching the two handlers that do work here.
     */
    private static final Set<Integer> readUpdateMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateMethods;
    }
}
