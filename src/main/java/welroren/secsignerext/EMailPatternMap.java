package welroren.secsignerext;

/**
 * Transfer object of one email pattern as the email pattern REST handler returns it.
 *
 */
public class EMailPatternMap extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20251217001L;

    /**
     * Holds the subject of the email
     */
    private String subject;

    /**
     * Holds the email pattern type ID
     */
    private Integer type;

    /**
     * Holds the ID of the email pattern
     */
    private Long templateId;

    /**
     * Holds the ID of the organization of the email pattern
     */
    private Long orgId;

    /**
     * Holds the language ID of the email pattern
     */
    private Long languageId;

    /**
     * Holds the email body
     */
    private byte[] message;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public byte[] getMessage() {
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }
}
