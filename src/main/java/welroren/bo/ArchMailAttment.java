/*
 * Describes one attachment of an archived mail by the mail's id, its filename and its content
 * type; defAttributes lists the attribute names and validate checks the fields with inherited
 * helpers.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attachment of an archived mail
 */
public class ArchMailAttment extends BusinessObject {

    private static final long serialVersionUID = 20260127001L;

    //@formatter:off
    private static final String[] attributeNames = {
        "archivedMailId",
        "filename",
        "contentType",
        "content"
    };
    //@formatter:on

    private Long archivedMailId;
    private String filename;
    private String contentType;

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        // Returns the shared static array, not a copy.
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws MaxLengthException {
        // The inherited checks run first. Then archivedMailId must be non-null, and
        // checkRequiredLength checks filename and contentType each against a limit of 255.
        super.validate();
        checkNotNull("archivedMailId", getArchivedMailId());
        checkRequiredLength("filename", getFilename(), 255);
        checkRequiredLength("contentType", getContentType(), 255);
    }


    /**
     * @return the archivedMailId
     */
    public Long getArchivedMailId() {
        return archivedMailId;
    }

    /**
     * @param archivedMailId the archivedMailId to set
     */
    public void setArchivedMailId(Long archivedMailId) {
        this.archivedMailId = archivedMailId;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

}
