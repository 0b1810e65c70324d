package welroren.secsignerext;

/**
 * Transfer object for one signer. The role decides what hasSignerRights and isSigner return.
 */
public class SignerTO extends BaseTransferObject {

    /**
     * the serial version uid
     */
    private static final long serialVersionUID = -1002423794318632277L;

    /**
     * The primary id of this signer
     */
    private Long signerId;

    /**
     * The userId
     */
    private Long userId;

    /**
     * The sort order of the signer
     */
    private Integer sortOrder;

    /**
     * The workflowId
     */
    private Long workflowId;

    /**
     * The name of the signer
     */
    private String name;

    /**
     * The signature of this signer
     */
    private byte[] signature;

    /**
     * Flag if this signer is active
     */
    private Boolean active;

    /**
     * Role of this signer
     */
    private SignerRole role;

    /**
     * Permissions
     */
    private String[] permissions;

    /**
     * The subject line (of an email pattern)
     */
    private String subject;

    /**
     * @return the signerId
     */
    public Long getSignerId() {

        return signerId;
    }

    /**
     * @return the userId
     */
    public Long getUserId() {

        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(final Long userId) {

        this.userId = userId;
    }

    /**
     * @return the sortOrder
     */
    public Integer getSortOrder() {

        // An Integer, so null means no position. Nothing here keeps orders unique.
        return sortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(final Integer sortOrder) {

        this.sortOrder = sortOrder;
    }

    /**
     * @return the workflowId
     */
    public Long getWorkflowId() {

        return workflowId;
    }

    /**
     * @return the name
     */
    public String getName() {

        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {

        this.name = name;
    }

    /**
     * @return the signature
     */
    public byte[] getSignature() {

        // Returns the stored array itself, so changes by the caller show up in this object.
        return signature;
    }

    /**
     * @param signature the signature to set
     */
    public void setSignature(final byte[] signature) {

        // Keeps the caller's array rather than a copy.
        this.signature = signature;
    }

    /**
     * @return the active
     */
    public Boolean getActive() {

        return active;
    }

    /**
     * @param role the role to set
     */
    public void setRole(final SignerRole role) {

        this.role = role;
    }

    /**
     * @return the permissions
     */
    public String[] getPermissions() {

        // Returns the stored array itself, not a copy.
        return permissions;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions(final String[] permissions) {

        this.permissions = permissions;
    }

    public String getSubject() {

        return subject;
    }

    public void setSubject(final String subject) {

        this.subject = subject;
    }

    /**
     * True if this signer has signer rights, else false
     *
     * @return True if this signer has signer rights
     */
    public boolean hasSignerRights() {

        // Exactly four roles count: SIGNER and the three workflow roles. ADMIN, SECSIGNID,
        // EXTERN_SIGNER, CLOSURE and SCHEDULE do not, and a null role gives false.
        return (SignerRole.SIGNER == role || SignerRole.WORKFLOW_STARTER == role || SignerRole.WORKFLOW_MANAGER == role
                || SignerRole.WORKFLOW_OBSERVER == role);
    }

    /**
     * True if this signer has the signer role, else false
     *
     * @return True if this signer is actually a signer
     */
    public boolean isSigner() {

        // Narrower than hasSignerRights: only SIGNER counts, and null gives false.
        return SignerRole.SIGNER == role;
    }

    /**
     * The role enum for this signer
     */
    public enum SignerRole {

        /**
         * Admin role
         */
        ADMIN(1),
        /**
         * SecSignId role
         */
        SECSIGNID(2),
        /**
         * Workflow starter role
         */
        WORKFLOW_STARTER(3),
        /**
         * Workflow manager role
         */
        WORKFLOW_MANAGER(4),
        /**
         * Workflow observer role
         */
        WORKFLOW_OBSERVER(5),
        /**
         * Signer role
         */
        SIGNER(6),
        /**
         * External signer role
         */
        EXTERN_SIGNER(7),
        /**
         * Closure role
         */
        CLOSURE(8),
        /**
         * Schedule role
         */
        SCHEDULE(9);

        /**
         * Code for the signer role
         */
        private final int code;

        /**
         * Each constant carries its own code, so reordering the constants does not change the
         * codes.
         */
        SignerRole(final int code) {

            this.code = code;
        }
    }
}
