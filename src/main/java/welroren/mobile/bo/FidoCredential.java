/*
 * Holds one registered credential of a SecSign ID: the credential id and public key, relying party
 * data, the challenge, attestation results, device and vendor details, the signature counter and
 * the last authentication time. validate requires only secSignIdId. String fields are only bounded
 * in length, while the byte arrays, Boolean flags, signCount and dateLastAuth pass unchecked. Two
 * setVerified overloads write the same field.
 */
package welroren.mobile.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A FIDO credential (passkey or security key) registered for a SecSign ID.
 */
public class FidoCredential extends Entity {
	private static final long serialVersionUID = 20261217089L;

	private static final String[] attributeNames = {
		"secSignIdId",
		"credentialId",
		"publicKey",
		"userHandle",
		"rpId",
		"rpName",
		"challenge",
		"credNickname",
		"attFormat",
		"attType",
		"attVerified",
		"authAttachment",
		"rawAttObj",
		"deviceSubject",
		"productName",
		"vendorName",
		"vendorCountry",
		"userAgent",
		"signCount",
		"dateLastAuth",
		"verified",
	};

	private Long secSignIdId;
	private String credentialId;
	/**
	 * The getter and setter pass this array reference through without copying, so a later change
	 * to the caller's array changes the stored key.
	 */
	private byte[] publicKey;
	private String userHandle;
	private String rpId;
	private String rpName;
	private String challenge;
	private String credNickname;
	private String attFormat;
	private String attType;
	private Boolean attVerified;
	private String authAttachment;
	/**
	 * Shared the same way as publicKey: the raw attestation bytes are neither copied nor bounded
	 * by validate.
	 */
	private byte[] rawAttObj;
	private String deviceSubject;
	private String productName;
	private String vendorName;
	private String vendorCountry;
	private String userAgent;
	/**
	 * A boxed Long with no check in validate, so null is allowed.
	 */
	private Long signCount;
	private Date dateLastAuth;
	private Boolean verified;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("secSignIdId", getSecSignIdId());
		// credentialId is only limited to 1024 characters and is not required, so a credential can
		// pass validate without it.
		checkMaxLength("credentialId", getCredentialId(), 1024);
		checkMaxLength("userHandle", getUserHandle(), 255);
		checkMaxLength("rpId", getRpId(), 255);
		checkMaxLength("rpName", getRpName(), 255);
		checkMaxLength("challenge", getChallenge(), 512);
		checkMaxLength("credNickname", getCredNickname(), 255);
		checkMaxLength("attFormat", getAttFormat(), 100);
		checkMaxLength("attType", getAttType(), 100);
		checkMaxLength("authAttachment", getAuthAttachment(), 100);
		checkMaxLength("deviceSubject", getDeviceSubject(), 512);
		checkMaxLength("productName", getProductName(), 255);
		checkMaxLength("vendorName", getVendorName(), 255);
		checkMaxLength("vendorCountry", getVendorCountry(), 100);
		// userAgent gets 1024 characters, the same as credentialId and the longest string limit in
		// this class.
		checkMaxLength("userAgent", getUserAgent(), 1024);
	}

	/**
	 * The primitive overload. Primitive arguments land here and are boxed, so this setter can
	 * never store null. A Boolean argument, including null, selects setVerified(Boolean) further
	 * down instead. Both overloads write the same field.
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(String userHandle) {
		this.userHandle = userHandle;
	}

	public String getRpId() {
		return rpId;
	}

	public void setRpId(String rpId) {
		this.rpId = rpId;
	}

	public String getRpName() {
		return rpName;
	}

	public void setRpName(String rpName) {
		this.rpName = rpName;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getCredNickname() {
		return credNickname;
	}

	public void setCredNickname(String credNickname) {
		this.credNickname = credNickname;
	}

	public String getAttFormat() {
		return attFormat;
	}

	public void setAttFormat(String attFormat) {
		this.attFormat = attFormat;
	}

	public String getAttType() {
		return attType;
	}

	public void setAttType(String attType) {
		this.attType = attType;
	}

	/**
	 * Separate from verified; each has its own setter, and neither setter changes the other field.
	 */
	public Boolean getAttVerified() {
		return attVerified;
	}

	public void setAttVerified(Boolean attVerified) {
		this.attVerified = attVerified;
	}

	public String getAuthAttachment() {
		return authAttachment;
	}

	public void setAuthAttachment(String authAttachment) {
		this.authAttachment = authAttachment;
	}

	public byte[] getRawAttObj() {
		return rawAttObj;
	}

	public void setRawAttObj(byte[] rawAttObj) {
		this.rawAttObj = rawAttObj;
	}

	public String getDeviceSubject() {
		return deviceSubject;
	}

	public void setDeviceSubject(String deviceSubject) {
		this.deviceSubject = deviceSubject;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVendorCountry() {
		return vendorCountry;
	}

	public void setVendorCountry(String vendorCountry) {
		this.vendorCountry = vendorCountry;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Long getSignCount() {
		return signCount;
	}

	public void setSignCount(Long signCount) {
		this.signCount = signCount;
	}

	/**
	 * Null until it is set; validate does not require it.
	 */
	public Date getDateLastAuth() {
		return dateLastAuth;
	}

	public void setDateLastAuth(Date dateLastAuth) {
		this.dateLastAuth = dateLastAuth;
	}

	/**
	 * Returns null when neither setter has run, even though one overload takes a primitive.
	 */
	public Boolean getVerified() {
		return verified;
	}

	/**
	 * Unlike setVerified(boolean), this overload accepts null and stores it.
	 */
	public void setVerified(Boolean verified) {
		this.verified = verified;
	}
}
