package welroren.secsignerext;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Transfer object of a portal document: what the document stores need to find and send its
 * content (id, name, length), without the content itself.
 */
public class ByteCodec extends BaseTransferObject implements Serializable {

    private static final long serialVersionUID = 20260102002L;

    private Long id;
    private String name;
    private Long size;
    private Date dateCreated;

    @NotNull
    public static ByteCodec of(@NotNull PortalDocument doc) {
        ByteCodec to = new ByteCodec();
        to.id = doc.getId();
        to.name = doc.getName();
        to.size = doc.getContentLength();
        to.dateCreated = doc.getCreatedDate();
        return to;
    }

    @NotNull
    public static ByteCodec fromAttachment(@NotNull PortalDocument doc) {
        return of(doc);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /** The length of the content in bytes, 0 when unknown. */
    public long getLength() {
        return size == null ? 0L : size.longValue();
    }

    /** The MIME type by the document's name. */
    public String getMimeType() {
        return MimeUtil.getMimeType(name);
    }
}
