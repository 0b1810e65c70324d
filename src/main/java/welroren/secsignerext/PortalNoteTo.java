/*
 * Copies a portal note business object into a transfer object, decoding its byte content to text;
 * setNoteId and setText let callers replace those two fields afterwards.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import welroren.mobile.portal.bo.PortalNote;

public class PortalNoteTo extends BaseTransferObject
{
    private static final long serialVersionUID = 1311972190037341794L;
    private Long noteId;
    private Long documentId;
    private Long folderId;
    private String text;
    private Date createdAt;
    private Long versionId;
    private Date modifiedAt;
    private Long revision;

    public static PortalNoteTo fromPortalNote(PortalNote portalNote) {
        PortalNoteTo portalNoteTo = new PortalNoteTo();
        portalNoteTo.noteId = portalNote.getId();
        portalNoteTo.documentId = portalNote.getPortalDocumentId();
        portalNoteTo.folderId = portalNote.getPortalFolderId();
        // Unlike the message body, the content is not checked for null, and new String with null
        // bytes throws NullPointerException, so every note needs content; bytes are read as UTF-8.
        portalNoteTo.text = new String(portalNote.getNoteContent(), StandardCharsets.UTF_8);
        portalNoteTo.createdAt = portalNote.getCreatedDate();
        portalNoteTo.versionId = portalNote.getCreatedBy();
        portalNoteTo.modifiedAt = portalNote.getModifiedDate();
        portalNoteTo.revision = portalNote.getModifiedBy();

        return portalNoteTo;
    }

    public void setNoteId(Long noteId) {
        this.noteId = noteId;
    }

    public void setText(String text) {
        this.text = text;
    }
}
