package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Represents a recipient of an archived e-mail.
 */
public class ArchMailRecip extends BusinessObject {

    private static final long serialVersionUID = 20260120002L;

    //@formatter:off
    private static final String[] attributeNames = {
        "archivedMailId",
        "recipient",
        "cc",
        "bcc"
    };
    //@formatter:on

    private Long archivedMailId;
    private String recipient;
    private Boolean cc;
	private Boolean bcc;

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws MaxLengthException {
        super.validate();
        // The base checks and archivedMailId run before the recipient, and the first failure
        // throws.
        checkNotNull("archivedMailId", getArchivedMailId());
        // The recipient limit is 1024, four times the 255 used for the other mail keys. cc and bcc
        // are not checked, so null passes.
        checkRequiredLength("recipient", getRecipient(), 1024);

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
     * @return the recipient
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * @param recipient the recipient to set
     */
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * @param cc the cc to set
     */
    public void setCc(Boolean cc) {
        this.cc = cc;
    }

    /**
     * @param bcc the bcc to set
     */
    public void setBcc(Boolean bcc) {
        this.bcc = bcc;
    }

}
