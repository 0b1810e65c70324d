package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Represents a reference to an archived e-mail.
 */
public class ArchMailRef extends BusinessObject {

    private static final long serialVersionUID = 20260127002L;

    //@formatter:off
    private static final String[] attributeNames = {
        "archivedMailId",
        "messageId"
    };
    //@formatter:on

    private Long archivedMailId;
    private String messageId;

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws MaxLengthException {
        super.validate();
        // The first failure throws, so a missing archivedMailId is reported before any messageId
        // problem.
        checkNotNull("archivedMailId", getArchivedMailId());
        // Here messageId goes through checkRequiredLength, while ArchivedMail checks the same name
        // with checkMaxLength.
        checkRequiredLength("messageId", getMessageId(), 255);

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
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @param messageId the messageId to set
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

}
