/*
 * Note endpoint for documents and folders. With no path segment, an update creates a note on the
 * document given by "documentid", or else on the folder given by "folderid". One segment names a
 * note to overwrite with "content". Delete removes one or several notes by id, and creation goes
 * through handleUpdate.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class NoteHandler extends PortalPageBase {
    private static final Set<Integer> standardMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return standardMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 1) {
        }
    }

    protected void handleCreate(RequestContext context, Connection conn) throws ServiceException, RestException, SQLException {
        this.handleUpdate(context, conn);
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 0) {
            Long documentId = this.getLongFirst("documentid");
            Long folderId = this.getLongFirst("folderid");
            // Accepts "content" or "note" here, whereas updating an existing note reads only
            // "content".
            String note = this.getRequestParam("content", "note");
            // The document id wins when both ids are present; when neither is given, the method
            // throws BadRequestException.
            if (documentId != null) {
                this.getPortalService().createDocumentNote(documentId, note);
            } else if (folderId != null) {
                this.getPortalService().createFolderNote(folderId, note);
            } else {
                throw new BadRequestException("Cannot create a new note. Neither document id nor folder id given.");
            }
        } else if (this.getParamCount() == 1) {
            Long noteId = this.getLongParam(0);
            String content = this.getRequestParam("content");
            this.getPortalService().updateNote(noteId, content);
        } else {
            throw this.wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (this.getParamCount() == 1) {
            // The single segment may list several ids, which are deleted one by one in order.
            Long[] noteIds = this.getLongArrayParam(0);
            for (Long noteId : noteIds) {
                this.getPortalService().deleteNote(noteId);
            }
        } else {
            throw this.wrongParameterCount();
        }
    }
}
