/*
 * Endpoint for shared access to portal folders and documents, built on the external-session base.
 * Reads choose their action by the number of path segments: share info by id or by link, or folder
 * or document info. Writes create shares for users, groups or links from one or many posted
 * entries. They can also accept or deny an existing share, change its settings, or open it with a
 * password. Deletes remove shares by id, and creation reuses the update path.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessHandler extends ExternalSessionBase {
    private static final Set<Integer> standardMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return standardMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 1) {
            Long shareId = this.getLongParam(0);
            this.result = this.getPortalService().getSharedAccessInfo(shareId);
        } else if (this.getParamCount() == 2) {
            // With two segments, "Info" selects a lookup by the numeric share id in the first
            // segment. Otherwise the share is found by the value of the "Extern" segment, falling
            // back to "Link".
            if (this.hasParams("Info")) {
                Long shareId = this.getLongParam(0);
                this.result = this.getPortalService().getSharedAccessInfo(shareId);
            } else {
                String link = this.getStringParam("Extern");
                if (link == null) {
                    link = this.getStringParam("Link");
                    if (link == null) {
                        throw this.unknownParameter();
                    }
                }
                this.result = this.getPortalService().getSharedAccessInfoByLink(link);
            }
        } else if (this.getParamCount() == 4) {
            // With four segments, a "Folder" id takes precedence over a "Document" id, and both
            // are fetched with the info-only and preview flags off.
            Long folderId = this.getLongParamByName("Folder");
            Long documentId = this.getLongParamByName("Document");
            if (folderId != null) {
                this.result = this.getPortalService().getFolderInfoMap(folderId, false, false);
            } else if (documentId != null) {
                this.result = this.getPortalService().getDocumentInfoMap(documentId, false, false);
            } else {
                throw this.unknownParameter();
            }
        } else {
            throw this.wrongParameterCount();
        }
    }

    protected void handleCreate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        this.handleUpdate(context, conn);
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 0) {
            PortalService portalService = this.getPortalService();
            Map<String, Object> postedEntry = this.getParameters();
            List<Map<String, Object>> accessSettingsList;
            // Three posted shapes are accepted: a list under "array", a map keyed by indexes
            // starting at "0", or the whole body as a single entry.
            if (postedEntry.containsKey("array")) {
                accessSettingsList = MapUtils.getList(postedEntry, "array");
            } else if (postedEntry.containsKey("0")) {
                accessSettingsList = MapUtils.toList(postedEntry);
            } else {
                accessSettingsList = Collections.singletonList(postedEntry);
            }
            // The list collects the created sharing maps. So the empty check below fires when
            // nothing was created.
            List<Object> result = new ArrayList<Object>();
            for( Map<String, Object> accessSettings : accessSettingsList) {
                SharedItem item = this.parseAccessSettings(accessSettings);
                String name = MapUtils.getValue(accessSettings, "name");
                SharedAccess sharing = null;
                // The type is matched case-insensitively; any value other than user, group or link
                // creates nothing, and the entry is skipped.
                switch (item.getType().toLowerCase()) {
                    case "user":
                        sharing = portalService.shareWithUser(name, item);
                        break;
                    case "group":
                        sharing = portalService.shareWithUserGroup(name, item);
                        break;
                    case "link":
                        sharing = portalService.createSharedAccessLink(item);
                        break;
                }
                if (sharing != null) {
                    result.add(portalService.getSharedAccessMap(sharing));
                }
            }
            if (result.isEmpty()) {
                throw this.unknownPostedParameter();
            }
            // Created shares are returned as a list under the single key "_list".
            this.result = MapUtils.singleEntry("_list", result);
        } else if (this.getParamCount() == 1) {
            Map<String, Object> parameters = this.getParameters();
            // If both flags are present, accept is checked first, and a flag that MapUtils.isTrue
            // rejects does nothing. A request with none of accept, deny, settings or password
            // changes nothing.
            if (this.hasRequestParam("accept") || this.hasRequestParam("deny")) {
                Long shareId = this.getLongParam(0);
                if (MapUtils.isTrue(parameters, "accept")) {
                    this.getPortalService().acceptSharedAccess(shareId);
                } else if (MapUtils.isTrue(parameters, "deny")) {
                    this.getPortalService().declineSharedAccess(shareId);
                }
            } else if (this.hasRequestParam("settings")) {
                Long shareId = this.getLongParam(0);
                SharedItem item = this.parseAccessSettings(parameters);
                this.getPortalService().updateSharedAccess(shareId, item);
            } else if (this.hasRequestParam("password")) {
                String linkOrId = this.getParamAt(0);
                String pwd = this.getRequestParam("password");
                // A segment that StringUtil.isInteger accepts is taken as a share id, and anything
                // else as a link; e.g. "42" opens share 42 with the password, while "abc" is
                // looked up as a link.
                if (StringUtil.isInteger(linkOrId)) {
                    Long shareId = Long.valueOf(linkOrId);
                    this.result = this.getPortalService().getSharedAccessMapForUser(shareId, pwd);
                } else {
                    this.result = this.getPortalService().getSharedAccessMapByLink(linkOrId, pwd);
                }
            }
        } else {
            throw this.wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 1) {
            // The single segment may list several share ids, and each is deleted in order.
            Long[] shareIds = this.getLongArrayParam(0);
            for (Long shareId : shareIds) {
                this.getPortalService().deleteSharedAccess(shareId);
            }
        } else {
            throw this.wrongParameterCount();
        }
    }

    /**
     * Builds the share from one posted entry in three layers. The entry fills SharedItem and its
     * "settings" map fills SharedAccessInfo. The "permissions" map nested in settings fills
     * AccessRights, which is attached to that access info.
     */
    private final SharedItem parseAccessSettings(Map<String, Object> postedEntry) {
        SharedItem item = BaseTransferObject.fillFromMap(postedEntry, new SharedItem());
        Map<String, Object> settings = MapUtils.getValue(postedEntry, "settings");
        Map<String, Object> rights = MapUtils.getValue(settings, "permissions");
        item.setAccessInfo(BaseTransferObject.fillFromMap(settings, new SharedAccessInfo()));
        item.getAccessInfo().setRights(BaseTransferObject.fillFromMap(rights, new AccessRights()));
        return item;
    }
}
