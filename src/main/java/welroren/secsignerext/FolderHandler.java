/*
 * REST handler for portal folders. A folder is addressed by a numeric id in the first path segment
 * or, in home view, by a path of folder names resolved one level at a time. Without a path, reads
 * list folders and updates create one. Reads fill this.result, which getEmptyHtml embeds as JSON
 * into the portal template. Creation is routed through handleUpdate, which also stores uploaded
 * files in the target folder.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.PortalFolder;

public class FolderHandler extends PortalPageBase {
    private static final Set<Integer> standardMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return standardMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        Long folderId = null;
        if (this.hasUrlParams()) {
            if (this.isHomeView()) {
                List<String> folderNames = this.params.getSegments();
                folderId = this.resolveFolderId(folderNames);
            } else {
                folderId = this.getLongParam(0);
            }
            if (this.hasRequestParam("download")) {
                // Download adds the archive to the existing result under "folder" instead of
                // replacing the result with folder info.
                HttpContent fileContent = this.getPortalService().getFolderArchive(folderId);
                this.result.put("folder", fileContent);
            } else {
                Boolean contentInfoOnly = this.hasParams("Info");
                Boolean includePreview = this.hasRequestParam("includePreview");
                this.result = this.getPortalService().getFolderInfoMap(folderId, contentInfoOnly, includePreview);
            }
        } else {
            // Without a path, the folders returned for getDefaultId() are listed, optionally
            // filtered by the "deleted" flag, and keyed by their id as a string.
            Boolean deleted = MapUtils.getOptionalBoolean(this.getParameters(), "deleted");
            List<PortalFolder> folders = this.getPortalService().listFolders(this.getDefaultId(), deleted);
            for (PortalFolder folder : folders) {
                this.result.put(folder.getId().toString(), this.getPortalService().getFolderMap(folder));
            }
        }
    }

    /**
     * Creation shares handleUpdate; with no path segment that method takes its create branch.
     */
    protected void handleCreate(RequestContext context, Connection conn) throws ServiceException, RestException, SQLException {
        this.handleUpdate(context, conn);
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        Long folderId;
        // A list in the first segment triggers a bulk move or relabel of every listed folder; no
        // renaming, notes or uploads happen in this branch.
        if (this.hasUrlParams() && this.hasListParam(0)) {
            Long[] folderIds = this.getLongArrayParam(0);
            Integer labelType = this.getIntegerFirst("labeltype", "color");
            Long parentId = this.getLongFirst("folderid", "parentid");
            if (labelType == null && parentId == null) {
                throw new BadRequestException("Cannot update multiple folder. No data given for a bulk update.");
            }
            for (Long id : folderIds) {
                this.getPortalService().moveFolder(id, parentId, labelType);
            }
        } else {
            folderId = null;
            if (this.hasUrlParams()) {
                if (this.isHomeView()) {
                    List<String> folderNames = this.params.getSegments();
                    folderId = this.resolveFolderId(folderNames);
                } else {
                    folderId = this.getLongParam(0);
                }
                // Unlike the bulk and create branches, "parentfolderid" is also accepted here, and
                // the move runs only when some parent id is given.
                Long parentId = this.getLongFirst("folderid", "parentid", "parentfolderid");
                if (parentId != null) {
                    this.getPortalService().moveFolder(folderId, parentId, null);
                }
                String name = this.getRequestParam("name");
                Integer labelType = this.getIntegerFirst("labeltype", "color");
                String note = this.getRequestParam("note");
                // updateFolder is skipped when the request carries no name, label type or note, so
                // a pure move or upload leaves the folder's fields untouched.
                if (StringUtil.hasText(name) || labelType != null || StringUtil.hasText(note)) {
                    this.getPortalService().updateFolder(folderId, name, labelType, note);
                }
            } else {
                Long parentId = this.getLongFirst("folderid", "parentid");
                String name = this.getRequestParam("name");
                Integer labelType = this.getIntegerFirst("labeltype", "color");
                folderId = this.getPortalService().createFolder(name, parentId, labelType);
                String note = this.getRequestParam("note");
                if (StringUtil.hasText(note)) {
                    this.getPortalService().createFolderNote(folderId, note);
                }
            }
            // Runs for both single update and creation, attaching each uploaded file as a document
            // in folderId.
            List<HttpContent> uploads = this.getRequest().getAllFiles();
            if (CollectionUtils.isNotEmpty(uploads)) {
                for (HttpContent fileContent : uploads) {
                    this.getPortalService().createDocument(fileContent, folderId);
                }
            }
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        // Exactly one segment is required; it may hold a list of ids, deleted in order, and an
        // exception stops the loop with earlier ids already passed to deleteFolder.
        if (this.getParamCount() == 1) {
            Long[] folderIds = this.getLongArrayParam(0);
            for (Long folderId : folderIds) {
                this.getPortalService().deleteFolder(folderId);
            }
        } else {
            throw this.wrongParameterCount();
        }
    }

    /**
     * Looks up each name under the folder found before it, starting with a null parent. For
     * example, ["Projects","Reports"] finds Projects with parent null, then Reports under the id
     * of Projects, and returns that id. An empty list returns null, and a missing name raises
     * BadRequestException naming it.
     */
    private final Long resolveFolderId(List<String> folderNames) throws SQLException, RestException {
        PortalService portalService = this.getPortalService();
        Long curFolderId = null;
        for (String folderName : folderNames) {
            PortalFolder curFolder = portalService.findFolderByName(folderName, curFolderId);
            if (curFolder == null) {
                throw new BadRequestException("Did not find folder '" + folderName + "'.");
            }
            curFolderId = curFolder.getId();
        }
        return curFolderId;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The template's "folderdata" pattern is replaced by the JSON of this.result, so the page
        // shows whatever the preceding request handling put there.
        StringBuilder htmlTemplate = this.getTemplate("portal/portal.html");
        String folders = JsonWriter.serialize(this.result);
        Map<String, String> replacements = Collections.singletonMap("folderdata", folders);
        StringUtil.replacePatternsFlagged(htmlTemplate, replacements, false);
        return htmlTemplate;
    }
}
