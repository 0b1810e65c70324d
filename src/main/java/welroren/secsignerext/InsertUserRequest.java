package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * Request to insert a user.
 */
public class InsertUserRequest extends SecPKIRequest {

    /** The ID of the organization of the user, or null. */
    private Long orgId;

    /**
     * Serialization runtime ID.
     */
    private static final long serialVersionUID = 20151102001L;

    /**
     * The user ID.
     */
    private UserId userId;

    /**
     * The person.
     */
    private Person person;

    /**
     * Enabled status.
     */
    private boolean enabled;

	/**
	 * Active status.
	 */
	private boolean active = true;

    /**
     * The certificate.
     */
    private byte[] certificate;

    /**
     * The signature value.
     */
    private byte[] signature;

    /**
     * The protected private key.
     */
    private byte[] privateKey;

    /**
     * The protected public key.
     */
    private byte[] publicKey;

    /**
     * The certificates of the user, when the user is built from them.
     */
    private byte[] signatureCertificate;

    private byte[] authenticationCertificate;

    private byte[] decryptCertificate;

    private byte[] attributeCertificate;

    /**
     * Whether an unknown OCSP status of the certificates is accepted.
     */
    private boolean allowOcspUnknown;

    /**
     * Whether the certificates are checked in detail.
     */
    private boolean detailedCheck;

    /**
     * The user attributes.
     */
    private UserAttribute[] attributes;

    /**
     * The account.
     */
    private String account;

    /**
     * The account PIN.
     */
    private String pin;

    /**
     * Sets the user ID.
     * @param value the user ID
     */
    public void setUserId(UserId value) {
        // Stored as given. Null is accepted, and this class does not check it.
        this.userId = value;
    }

    /**
     * Returns the user ID.
     * @return the user ID
     */
    public UserId getUserId() {
        return this.userId;
    }

    /**
     * Sets the person.
     * @param value the person
     */
    public void setPerson(Person value) {
        this.person = value;
    }

    /**
     * Returns the person.
     * @return the person
     */
    public Person getPerson() {
        return this.person;
    }

    /**
     * Sets the enabled status.
     * @param value <code>true</code> to
     * enable the user else <code>false</code>
     */
    public void setEnabled(boolean value) {
        // Enabled defaults to false while active defaults to true. They are separate flags and
        // neither one sets the other.
        this.enabled = value;
    }

    /**
     * Returns the enabled status.
     * @return <code>true</code> if the
     * user is enabled else <code>false</code>
     */
    public boolean isEnabled() {
        return this.enabled;
    }

	/**
	 * Return active status
	 *
	 * @return active status
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Sets active status
	 *
	 * @param active status
	 */
	public void setActive(boolean active) {
		// Active starts true, so a user is inserted as inactive only after an explicit
		// setActive(false).
		this.active = active;
	}

	/**
	 * @return the ID of the organization of the user, or null to find it by the org short name
	 */
	public Long getOrgId() {
		return this.orgId;
	}

	/**
	 * Sets the ID of the organization of the user; it is used instead of the org short name.
	 *
	 * @param orgId the organization ID
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

    /**
     * Sets the certificate.
     * @param value the certificate
     */
    public void setCertificate(byte[] value) {
        // Every byte array in this class is stored and returned by reference, never copied, so
        // caller changes show through.
        this.certificate = value;
    }

    /**
     * Returns the certificate.
     * @return the certificate
     */
    public byte[] getCertificate() {
        return this.certificate;
    }

    /**
     * Sets the signature certificate of the user (DER); with the authentication certificate it
     * makes up the user when no UserId is given.
     */
    public void setSignatureCertificate(byte[] value) {
        this.signatureCertificate = value;
    }

    public byte[] getSignatureCertificate() {
        return this.signatureCertificate;
    }

    public void setAuthenticationCertificate(byte[] value) {
        this.authenticationCertificate = value;
    }

    public byte[] getAuthenticationCertificate() {
        return this.authenticationCertificate;
    }

    public void setDecryptCertificate(byte[] value) {
        this.decryptCertificate = value;
    }

    public byte[] getDecryptCertificate() {
        return this.decryptCertificate;
    }

    public void setAttributeCertificate(byte[] value) {
        this.attributeCertificate = value;
    }

    public byte[] getAttributeCertificate() {
        return this.attributeCertificate;
    }

    /**
     * Whether certificates whose OCSP status is "unknown" are accepted.
     */
    public boolean isAllowOcspUnknown() {
        return allowOcspUnknown;
    }

    public void setAllowOcspUnknown(boolean allowOcspUnknown) {
        this.allowOcspUnknown = allowOcspUnknown;
    }

    /**
     * Whether the certificates are checked in detail (full chain and revocation data).
     */
    public boolean isDetailedCheck() {
        return detailedCheck;
    }

    public void setDetailedCheck(boolean detailedCheck) {
        this.detailedCheck = detailedCheck;
    }

    /**
     * Sets the signature value.
     * @param value the signature value
     */
    public void setSignature(byte[] value) {
        this.signature = value;
    }

    /**
     * Returns the signature value.
     * @return the signature value
     */
    public byte[] getSignature() {
        return this.signature;
    }

    /**
     * Sets the public key.
     * @param value the encrypted public key
     */
    public void setPublicKey(byte[] value) {
        this.publicKey = value;
    }

    /**
     * Returns the public key.
     * @return the encrypted public key
     */
    public byte[] getPublicKey() {
        return this.publicKey;
    }

    /**
     * Sets the private key.
     * @param value the encrypted private key
     */
    public void setPrivateKey(byte[] value) {
        this.privateKey = value;
    }

    /**
     * Returns the private key.
     * @return the encrypted private key
     */
    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Sets the user attributes.
     * @param value the user attributes
     */
    public void setAttributes(UserAttribute[] value) {
        // Keeps the given array itself. Null and empty arrays are both accepted.
        this.attributes = value;
    }

    /**
     * Returns the user attributes.
     * @return the user attributes.
     */
    public UserAttribute[] getAttributes() {
        return this.attributes;
    }

    /**
     * Sets the account.
     * @param value the account
     */
    public void setAccount(String value) {
        this.account = value;
    }

    /**
     * Returns the account.
     * @return the account
     */
    @Override
    public String getAccount() {
        // Overrides the inherited accessor, so the request reports the account set here, or null
        // if it was never set.
        return this.account;
    }

    /**
     * Sets the account PIN.
     * @param value the account PIN
     */
    public void setPIN(String value) {
        this.pin = value;
    }

    /**
     * Returns the account PIN.
     * @return the account PIN
     */
    @Override
    public String getPIN() {
        // Likewise reports the PIN from setPIN, or null if it was never set.
        return this.pin;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertUser";
    }

    /**
     * Returns the corresponding response.
     *
     * @param code the error code
     * @param text the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int code, String text) {
        // Always pairs this request with an InsertUserResponse that holds the given code and text.
        return new InsertUserResponse(code, text);
    }

}
