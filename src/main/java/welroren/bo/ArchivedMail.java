package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Represents an archived e-mail.
 */
public class ArchivedMail extends BusinessObject {

    private static final long serialVersionUID = 20260120001L;

    //@formatter:off
    private static final String[] attributeNames = {
        "orgId",
        "messageId",
        "inreplyto",
        "reversePath",
        "mailfrom",
        "mailDate",
        "subject",
        "mail",
        "indexed",
        "aiProcessed"
    };
    //@formatter:on

    private Long orgId;
    private String messageId;
    private String inReplyTo;
    private String reversePath;
    private String mailFrom;
    private String subject;
    private byte[] mail;


    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws MaxLengthException {
        // Base checks run first, then each field in order, and the first failure throws.
        super.validate();
        checkNotNull("orgId", getOrgId());
        // messageId, inreplyto, reversePath and subject go through checkMaxLength; mailFrom alone
        // goes through checkRequiredLength. Limits: ids 255, reversePath, mailFrom and subject
        // 1024.
        checkMaxLength("messageId", getMessageId(), 255);
        // Reported under inreplyto, the spelling in attributeNames, not the field name inReplyTo.
        checkMaxLength("inreplyto", getInReplyTo(), 255);
        checkMaxLength("reversePath", getReversePath(), 1024);
        checkRequiredLength("mailFrom", getMailFrom(), 1024);
        checkMaxLength("subject", getSubject(), 1024);
        // Only presence of the raw mail bytes is checked, not their size.
        checkNotNull("mail", getMail());
    }

    /**
     * @return the orgId
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the inReplyTo
     */
    public String getInReplyTo() {
        return inReplyTo;
    }

    /**
     * @return the reversePath
     */
    public String getReversePath() {
        return reversePath;
    }

    /**
     * @param reversePath the reversePath to set
     */
    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    /**
     * @return the mailFrom
     */
    public String getMailFrom() {
        return mailFrom;
    }

    /**
     * @param mailFrom the mailFrom to set
     */
    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @return the mail
     */
    public byte[] getMail() {
        return mail;
    }

    /**
     * @param mail the mail to set
     */
    public void setMail(byte[] mail) {
        this.mail = mail;
    }

}
