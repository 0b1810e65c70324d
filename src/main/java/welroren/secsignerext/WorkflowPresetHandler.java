/*
 * Serves the workflow preset resource for the caller's organization. Reads return either the list
 * of presets or one preset's details, looked up by numeric id or by name. Updates edit one preset,
 * reorder presets or create a new one, and deletes remove presets by id. Every operation goes
 * through the DefaultProvider service obtained from ServiceLocator and is scoped by getOrgId3().
 * Read results go into the inherited result field as nested maps, which getEmptyHtml renders.
 * Creates, edits and deletes are followed by generic group cleanup and a directory reload, and
 * every update or delete request also evicts the cache.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WorkflowPreset;

public class WorkflowPresetHandler extends WorkflowPortfolioProcessor {
    private static final Set<Integer> ALLOWED_METHODS_ALL = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALLOWED_METHODS_ALL;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        // A single path parameter is treated as an id when StringUtil.isNumeric accepts it and as
        // a preset name otherwise: "42" loads by id, "Sales" by name.
        if (getParamCount() == 1) {
            final String key = getParamAt(0);
            if (!StringUtil.isNumeric(key)) {
                result = getPresetDetailsByName(key, context, conn);
            } else {
                result = getPresetDetailsById(ObjectUtils.toLong(key), context, conn);
            }
        } else if (getParamCount() == 0) {
            result = listPresets(context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        // One path parameter edits that preset. With none, an order request parameter reorders the
        // presets, and its absence creates a new preset whose map becomes the result.
        if (getParamCount() == 1) {
            updatePresetById(getLongParam(0), context, conn);
        } else if (getParamCount() == 0) {
            if (hasRequestParam("order")) {
                updatePresetOrder(getLongList("order"), context, conn);
            } else {
                result = createSignaturePresetEntry(context, conn);
            }
        } else {
            throw wrongParameterCount();
        }
        // Runs only when the branch above returned without an exception. The create path already
        // evicts on its own, so this call is what covers edits and reordering.
        evictCache();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (getParamCount() == 1) {
            // The single path parameter is read as an array of ids, so one request can delete
            // several presets.
            deletePresets(getLongArrayParam(0), context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The create/update dialog pattern is always emitted. What follows depends on the same
        // parameter count handleRequest used, so result must already hold a details map (one
        // parameter) or the preset list (none).
        StringBuilder html =
              new StringBuilder(getPattern("pattern/pattern_workflow_preset_create_update_dialog.html"));
        if (getParamCount() == 1) {
            html.append(getPattern("pattern/pattern_workflow_preset_details.html"));
            // Details placeholders are filled from result first. The generic group list is then
            // rendered separately with its two headers translated, and the finished fragment
            // replaces the %genericgroupsitem% placeholder.
            StringUtil.replacePatternsFlagged(html, toStringMap(result), true);
            StringBuilder detailsHtml = HtmlPage.renderGenericGroups(this, (Map) result.get("genericgroups"));
            Map<String, String> groupsNameMap = new HashMap();
            groupsNameMap.put("%genUserGroupListHeader%", translateWith("50011875"));
            groupsNameMap.put("%assignGenUserGroupHeader%", translateWith("50010799"));
            StringUtil.replacePatternsFlagged(detailsHtml, groupsNameMap, false);
            StringUtil.replacePatternsFlagged(html, Collections.singletonMap("%genericgroupsitem%", detailsHtml.toString()), false);
        } else {
            html.append(renderMap(result, "workflow_preset", true));
        }
        return html;
    }

    private final Map<String, Object> createSignaturePresetEntry(final RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset");
        WorkflowPreset preset;
        try {
            // Passing null puts buildPresetFromRequest in create mode, which marks the preset as
            // not a server default and assigns the caller's organization; a validation failure
            // becomes a 400 response.
            preset =buildPresetFromRequest(null);
        } catch (ValidationException e) {
            throw new RestException(e.getMessage(), 400, e);
        }
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        try {
            presetDao.createPreset(preset, getOrgId3());
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot create workflow preset", e);
        }
        // Cleanup, cache eviction and directory reload run only after createPreset succeeded; a
        // DatabaseException above skips them.
        DaoFactory.getDao(GenericGroupCleanupDao.class).cleanup(getOrgId3(), conn);
        evictCache();
        DirectoryServices.reload(getOrgId3(), conn);
        return presetToMap(preset);
    }

    /**
     * Builds a fresh WorkflowPreset from request parameters; preset is the stored record when
     * editing and null when creating. In edit mode, fields the request leaves empty are recorded
     * as ignored attributes instead of being set. Header, workflow name, direct signature and
     * action type are set only for a new preset or a preset that is not a server default.
     */
    private final WorkflowPreset buildPresetFromRequest(WorkflowPreset preset) throws ValidationException {
        boolean editAction = preset != null;
        WorkflowPreset newPreset = new WorkflowPreset();
        if (!editAction) {
            newPreset.setServerDefault(Boolean.FALSE);
            newPreset.setOrgId(getOrgId3());
        }
        //required fields
        String subject = getRequiredParam(new String[]{ "presetName" });
        String infoText = getRequiredParam(new String[]{ "infoText" });
        String titleName = getRequiredParam(new String[]{ "menuItemLabel" });
        //optional fields
        String sortValue = getRequestParam("menuItemIndex");
        String isDirect = getRequestParam("directSignature");
        String defaultUserGroup = getRequestParam("allowedActTypeId");
        String userSignatureProfileTab = getRequestParam("showTabAdvanced");
        String userProfileTab = getRequestParam("showTabProfile");
        String userAuthTab = getRequestParam("showTabAuth");
        String userRestrictionTab = getRequestParam("showTabRestriction");
        String userEmailTab = getRequestParam("showTabSignerEmail");
        String userSigPageLinkTab = getRequestParam("showTabSigPage");
        String userFormRequestTab = getRequestParam("showTabFormRequest");
        String showTabUpload = getRequestParam("showTabUpload");
        String userProcurationTab = getRequestParam("showTabProcuration");
        String allowWfName = getRequestParam("allowName");
        String maintainOrder = getRequestParam("showMntOrderSigner");
        String editPositions = getRequestParam("showPosEditSigner");
        String showName = getRequestParam("showName");
        String showEmail = getRequestParam("showEmailTemplates");
        String showSealSettings = getRequestParam("showSealSettings");
        String showInformSettings = getRequestParam("showInformSettings");
        String showManager = getRequestParam("showManager");
        String showNote = getRequestParam("showNote");
        String showActions = getRequestParam("showActTermination");
        String showSigPosNav = getRequestParam("showSigPosNav");
        // Only the exact value "1" activates the preset; a missing status, "0" or "true" all give
        // inactive.
        newPreset.setActive(Boolean.valueOf("1".equals(getRequestParam("status"))));
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
        // means false. The same holds for every tab and show flag below, which are therefore set
        // to false, not left unset, when omitted.
        newPreset.setShowMenuItem(Boolean.valueOf(getRequestParam("showMenuItem")));
        // A missing or non-numeric menuItemIndex falls back to 0; for example, "abc" gives
        // position 0.
        if (StringUtil.isParsableLong(sortValue)) {
            newPreset.setMenuItemIndex(Long.valueOf(sortValue));
        } else {
            newPreset.setMenuItemIndex(Long.valueOf(0L));
        }
        List<String> createUpdIgnored = new ArrayList();
        if (preset == null || ObjectUtils.isNotTrue(preset.getServerDefault())) {
            newPreset.setHeader(subject);
            newPreset.setWfName(subject);
            newPreset.setDirectSignature(Boolean.valueOf(isDirect));
            if (!StringUtil.isEmpty(defaultUserGroup)) {
                final Long groupId = Long.valueOf(defaultUserGroup);
                // The value -1 is never stored as the action type. On edit it adds
                // allowedActTypeId to the ignored list, and on create the action type simply stays
                // unset.
                if (groupId == -1L) {
                    createUpdIgnored.add("allowedActTypeId");
                } else {
                    newPreset.setActionTypeId(groupId);
                }
            }
        }
        // On create, the info text and menu item label are always set. On edit, an empty value is
        // listed as ignored instead of being set.
        if (editAction && StringUtil.isEmpty(infoText)) {
            createUpdIgnored.add("infoText");
        } else {
            newPreset.setInfoText(infoText);
        }
        if (editAction && StringUtil.isEmpty(titleName)) {
            createUpdIgnored.add("menuItemName");
        } else {
            newPreset.setMenuItemLabel(titleName);
        }
        newPreset.setTabAdvanced(Boolean.valueOf(userSignatureProfileTab));
        newPreset.setTabProfile(Boolean.valueOf(userProfileTab));
        newPreset.setTabAuthentication(Boolean.valueOf(userAuthTab));
        newPreset.setTabRestrictions(Boolean.valueOf(userRestrictionTab));
        newPreset.setTabSignerEmail(Boolean.valueOf(userEmailTab));
        newPreset.setTabSignaturePage(Boolean.valueOf(userSigPageLinkTab));
        newPreset.setTabFormRequest(Boolean.valueOf(userFormRequestTab));
        newPreset.setTabUpload(Boolean.valueOf(showTabUpload));
        newPreset.setTabProcuration(Boolean.valueOf(userProcurationTab));
        // Bulk signing is always switched off here, whatever the request carries.
        newPreset.setAllowBulkSign(Boolean.FALSE);
        newPreset.setAllowName(Boolean.valueOf(allowWfName));
        newPreset.setShowMaintainOrderSigners(Boolean.valueOf(maintainOrder));
        newPreset.setShowAllPosEditableBySigner(Boolean.valueOf(editPositions));
        newPreset.setShowWfName(Boolean.valueOf(showName));
        newPreset.setShowWfEmailTemplates(Boolean.valueOf(showEmail));
        newPreset.setShowWfSealSettings(Boolean.valueOf(showSealSettings));
        newPreset.setShowWfInformSettings(Boolean.valueOf(showInformSettings));
        newPreset.setShowWfManagers(Boolean.valueOf(showManager));
        newPreset.setShowWfNote(Boolean.valueOf(showNote));
        newPreset.setShowWfActionTermination(Boolean.valueOf(showActions));
        newPreset.setShowSigPosNav(Boolean.valueOf(showSigPosNav));
        // Ignored attributes are applied only in edit mode, where the returned object serves as an
        // update for an existing preset.
        if (editAction) {
            createUpdIgnored.forEach(newPreset::ignoreAttribute);
        }
        return newPreset;
    }

    /**
     * Flattens a preset into the map returned by the REST calls. Header, info text and menu label
     * pass through DefaultProvider.resolveText with the base URL, while other fields are copied as
     * stored. When showBulkSignOnly is null, a FALSE default is written into the preset object
     * itself, not only into the map.
     */
    private final Map<String, Object> presetToMap(WorkflowPreset preset) {
        Map<String, Object> jsonMap = new HashMap();
        jsonMap.put("id", preset.getId());
        jsonMap.put("header", DefaultProvider.resolveText(preset, preset.getHeader(), getBaseUrl()));
        jsonMap.put("infotext", DefaultProvider.resolveText(preset, preset.getInfoText(), getBaseUrl()));
        jsonMap.put("serverDefault", preset.getServerDefault());
        jsonMap.put("directSignature", preset.getDirectSignature());
        jsonMap.put("adhocStartPreset", DefaultProvider.isAdhocStartPreset(preset));
        jsonMap.put("active", preset.getActive());
        jsonMap.put("belongstodifferentorg", preset.getBelongsToDifferentOrg());
        jsonMap.put("showMenuItem", preset.getShowMenuItem());
        jsonMap.put("menuItemLabel", DefaultProvider.resolveText(preset, preset.getMenuItemLabel(), getBaseUrl()));
        jsonMap.put("menuItemIndex", preset.getMenuItemIndex());
        jsonMap.put("tabAdvanced", preset.getTabAdvanced());
        jsonMap.put("tabAuthentication", preset.getTabAuthentication());
        jsonMap.put("tabRestrictions", preset.getTabRestrictions());
        jsonMap.put("tabSignerEmail", preset.getTabSignerEmail());
        jsonMap.put("tabSignaturePage", preset.getTabSignaturePage());
        jsonMap.put("tabFormRequest", preset.getTabFormRequest());
        jsonMap.put("tabUpload", preset.getTabUpload());
        jsonMap.put("tabProfile", preset.getTabProfile());
        jsonMap.put("tabProcuration", preset.getTabProcuration());
        jsonMap.put("sigType", preset.getActionTypeId());
        jsonMap.put("wfName", preset.getWfName());
        jsonMap.put("showMaintainOrderSigners", preset.getShowMaintainOrderSigners());
        jsonMap.put("showAllPosEditableBySigner", preset.getShowAllPosEditableBySigner());
        jsonMap.put("showWfName", preset.getShowWfName());
        jsonMap.put("showWfEmailTemplates", preset.getShowWfEmailTemplates());
        jsonMap.put("showWfSealSettings", preset.getShowWfSealSettings());
        jsonMap.put("showWfInformSettings", preset.getShowWfInformSettings());
        jsonMap.put("showWfManagers", preset.getShowWfManagers());
        jsonMap.put("showWfNote", preset.getShowWfNote());
        jsonMap.put("showWfActionTermination", preset.getShowWfActionTermination());
        if (preset.getShowBulkSignOnly() == null) {
            preset.setShowBulkSignOnly(Boolean.FALSE);
        }
        jsonMap.put("allowBulkSign", preset.getAllowBulkSign());
        jsonMap.put("showBulkSignOnly", preset.getShowBulkSignOnly());
        jsonMap.put("showSigPosNav", preset.getShowSigPosNav());
        // setStatusFlag receives the active flag and adds the status entry to the map.
        setStatusFlag(preset.getActive(), "status", jsonMap);
        return jsonMap;
    }

    private final Map<String, Object> listPresets(RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList");
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        List<WorkflowPreset> presetList = presetDao.getPresets(getOrgId3());
        // LinkedHashMap keeps the order in which getPresets returned the presets, with each preset
        // keyed by its id as text.
        Map<String, Object> presets = new LinkedHashMap<>();
        for (WorkflowPreset preset : presetList) {
            // Presets marked bulk-sign-only are listed only for callers holding the data right of
            // the signature class for action type 25; all other presets are always listed.
            if (!Boolean.TRUE.equals(preset.getShowBulkSignOnly()) || hasDataRight(WorkflActionTypeDao.getSignatureClassName(25))) {
                presets.put(preset.getId().toString(), presetToMap(preset));
            }
        }
        return presets;
    }

    private final Map<String, Object> getPresetDetailsById(@NotNull Long presetId, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        requireRights(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows");
        WorkflowPreset preset = findPreset(presetId);
        return getPresetDetails(preset, context, conn);
    }

    private final Map<String, Object> getPresetDetailsByName(String name, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        requireRights(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows");
        WorkflowPreset preset = findPresetByName(name);
        return getPresetDetails(preset, context, conn);
    }

    private final Map<String, Object> getPresetDetails(WorkflowPreset preset, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        DefaultProvider presetDao;
        // Builds on the plain preset map and adds the preset's generic user groups, keyed by group
        // id text, plus the default user group name and its REST URL.
        Map<String, Object> jsonMap = presetToMap(preset);
        presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        List<GenericUserGroup> grpList = presetDao.getGenericGroups(preset.getId(), getOrgId3());
        Map<String, Object> groups = new HashMap<String, Object>();
        for (GenericUserGroup genGroup : grpList) {
            Map<String, Object> groupMap = toGenericGroupMap(genGroup, conn);
            groups.put(genGroup.getId().toString(), groupMap);
        }
        jsonMap.put("genericgroups", groups);
        // A direct-signature preset with an action type reports the portal group found for that
        // type's signature class, or null for both entries when none is found. Every other preset
        // reports the workflow starter group.
        if (ObjectUtils.isTrue(preset.getDirectSignature()) && preset.getActionTypeId() != null) {
            SignaturePortalGroup defaultGroup =
                SignaturePortalGroup.findGroupFor(WorkflActionTypeDao.getSignatureClassName(preset.getActionTypeId().intValue()));
            if (defaultGroup != null) {
                jsonMap.put("defaultusergroup", defaultGroup.getName());
                jsonMap.put("defaultusergroupurl", "/rest/v1/UserGroup/" + defaultGroup.getName());
            } else {
                jsonMap.put("defaultusergroup", null);
                jsonMap.put("defaultusergroupurl", null);
            }
        } else {
            final WorkflowStarterGroup defaultGroup = new WorkflowStarterGroup();
            jsonMap.put("defaultusergroup", defaultGroup.getName());
            jsonMap.put("defaultusergroupurl", "/rest/v1/UserGroup/" + defaultGroup.getName());
        }
        return jsonMap;
    }

    /**
     * Throws an item-not-found error instead of returning null, so callers can use the result
     * directly.
     */
    private final WorkflowPreset findPreset(@NotNull Long presetId) throws RestException, SQLException, ServiceException {
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        WorkflowPreset preset = presetDao.findById(presetId, getOrgId3());
        if (preset == null) {
            throw itemNotFound("WorkflowPreset", (Object) presetId);
        }
        return preset;
    }

    private final WorkflowPreset findPresetByName(@NotNull String presetName) throws RestException, SQLException, ServiceException {
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        WorkflowPreset preset = presetDao.findByName(presetName, getOrgId3());
        if (preset == null) {
            throw itemNotFound("WorkflowPreset", (Object) presetName);
        }
        return preset;
    }

    /**
     * Edits one preset in one of three ways. When genericgroupids is present, only the group
     * assignment changes and all other parameters are ignored. With update=status, only the active
     * flag changes. Otherwise all request fields are rebuilt through buildPresetFromRequest in
     * edit mode.
     */
    private final void updatePresetById(Long presetId, RequestContext context, Connection conn) throws ServiceException,
                                                                                                       SQLException,
                                                                                                       RestException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset");
        if (hasRequestParam("genericgroupids")) {
            updatePresetGroups(presetId, context, conn);
        } else {
            DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
            WorkflowPreset preset = findPreset(presetId);
            WorkflowPreset update;
            if ("status".equals(getRequestParam("update"))) {
                String statusParam = getRequestParam("status");
                if (statusParam == null) {
                    throw missingParameter("status");
                }
                // As on create, only "1" means active; any other value that is present deactivates
                // the preset.
                Boolean status = statusParam.equals("1");
                update = new WorkflowPreset();
                update.setActive(status);
            } else {
                try {
                    update = buildPresetFromRequest(preset);
                } catch (ValidationException e) {
                    throw new RestException(e.getMessage(), 400, e);
                }
            }
            // For a server default preset, the update object's direct signature, action type and
            // server default flag are set to null, so values from the request for these fields are
            // not passed to updatePreset.
            if (ObjectUtils.isTrue(preset.getServerDefault())) {
                update.setDirectSignature((Boolean)null);
                update.setActionTypeId((Long)null);
                update.setServerDefault((Boolean)null);
            }
            try {
                presetDao.updatePreset(presetId, update, getOrgId3());
            } catch (DatabaseException e) {
                throw serverErrorWithCause("Cannot update workflow preset " + presetId, e);
            }
        }
        // Runs on both branches, including after a group-only change.
        DaoFactory.getDao(GenericGroupCleanupDao.class).cleanup(getOrgId3(), conn);
        DirectoryServices.reload(getOrgId3(), conn);
    }

    /**
     * Passes the parsed id list to setGenericGroups. It makes no rights check of its own;
     * updatePresetById asserts the update right before calling it.
     */
    private final void updatePresetGroups(Long presetId, RequestContext context, Connection conn) throws RestException,
                                                                                                    ServiceException,
                                                                                                    SQLException {
        List<Long> genericgroupids = getLongList("genericgroupids");
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        presetDao.setGenericGroups(presetId, genericgroupids, getOrgId3());
    }

    private final void updatePresetOrder(List<Long> order, RequestContext context, Connection conn) throws RestException,
                                                                                                           ServiceException,
                                                                                                           SQLException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset");
        Logger.logInfo("Update signature portal workflow preset order.");
        // The position in the list becomes the menu index: order [12, 5, 9] gives preset 12 index
        // 0, preset 5 index 1 and preset 9 index 2. A null or empty list changes nothing beyond
        // the log line.
        if (CollectionUtils.isNotEmpty((Collection) order)) {
            DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
            int idx = 0;
            for (Long id : order) {
                // Each update carries only the menu index. If one id fails, the ids earlier in the
                // list have already been updated with their new index.
                WorkflowPreset preset = new WorkflowPreset();
                preset.setMenuItemIndex(Long.valueOf(idx++));
                try {
                    presetDao.updatePreset(id, preset, getOrgId3());
                } catch (DatabaseException e) {
                    throw serverErrorWithCause("Cannot update the order of workflow preset " + id, e);
                }
            }
        }
    }

    private final void deletePresets(Long[] ids, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset");
        // A missing or empty id array returns before the try is entered, so no cleanup, eviction
        // or reload happens.
        if (ids == null || ids.length < 1) {
            return;
        }
        DefaultProvider presetDao = ServiceLocator.getInstance().getService(DefaultProvider.class);
        try {
            for (Long id : ids) {
                WorkflowPreset preset = presetDao.findById(id, getOrgId3());
                // An id that is missing or belongs to another organization is reported as not
                // found. Earlier ids in the array have already been passed to deletePreset at that
                // point.
                if ((preset == null) || !preset.getOrgId().equals(getOrgId3())) {
                    throw itemNotFound("WorkflowPreset", (Object) id);
                }
                // Server default presets cannot be deleted; such an id stops the loop at that
                // point.
                if (preset.getServerDefault()) {
                    throw new RestException("Cannot remove default workflow preset with ID " + id + ".");
                }
                presetDao.deletePreset(id, getOrgId3());
            }
        } finally {
            // Cleanup, cache eviction and reload run once, after the deletes, also when an id
            // aborts the call.
            DaoFactory.getDao(GenericGroupCleanupDao.class).cleanup(getOrgId3(), conn);
            evictCache();
            DirectoryServices.reload(getOrgId3(), conn);
        }
    }
}
