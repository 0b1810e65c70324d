/*
 * Holds one SAML service-provider record for an organization as an entity: issuer, assertion
 * consumer URL, relay state, name ID settings, audience and context restrictions, a sign unit, and
 * login branding text and logo. defAttributes lists the persisted attribute names in a fixed
 * order. validate enforces the required fields and a 255-character cap on the text fields. The
 * getters and setters are plain field access with no conversion.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

public class SamlServiceProv extends Entity
{
	private static final long serialVersionUID = 20210503001L;

	private Long orgId;
    private String issuer;
    private String assertConsumerUrl;
    private String relayStateIdpInit;
    private Long nameIdFormatId;
    private String nameIdSrcAttrName;
    private String audienceRestrict;
    private String authnContextClsRef;
    private Long signUnitId;

    private String loginDescription;
    private byte [] loginLogo;

	/**
	 * Attribute order returned by defAttributes. "Name" has no field in this class; it is read
	 * through the inherited getName, which is also the first value validate checks.
	 */
	private static final String [] attributeNames = {
		"OrgID",
		"Name",
        "Issuer",
        "AssertConsumerUrl",
        "RelayStateIdpInit",
        "NameIdFormatId",
        "NameIdSrcAttrName",
        "AudienceRestrict",
        "AuthnContextClsRef",
        "SignUnitId",
        "LoginDescription",
        "LoginLogo"
		};

	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks fields in a fixed order and throws on the first failure, so one call reports at most
	 * one problem, and REQUIRED failures also use MaxLengthException. Name, Issuer,
	 * AssertConsumerUrl and NameIdSrcAttrName must be non-null. RelayStateIdpInit,
	 * AudienceRestrict and AuthnContextClsRef may be null. Every checked string is capped at 255
	 * chars by String.length. Example: a valid name and a 256-char issuer throws TOO_LONG for
	 * "Issuer" before the URL is examined.
	 */
	@Override
	public void validate() throws MaxLengthException
	{
		String name = getName();
		if (name == null)
			throw new MaxLengthException(this, "Name", BoErrorType.REQUIRED);
		if (name.length() > 255)
			throw new MaxLengthException(this, "Name", BoErrorType.TOO_LONG);

		// Values are read through the getters rather than the fields, so a subclass that overrides
		// a getter changes what is validated.
		String issuer = getIssuer();
		if (issuer == null)
			throw new MaxLengthException(this, "Issuer", BoErrorType.REQUIRED);
		if (issuer.length() > 255)
			throw new MaxLengthException(this, "Issuer", BoErrorType.TOO_LONG);

		String assertConsumerUrl = getAssertConsumerUrl();
		if (assertConsumerUrl == null)
			throw new MaxLengthException(this, "AssertConsumerUrl", BoErrorType.REQUIRED);
		if (assertConsumerUrl.length() > 255)
			throw new MaxLengthException(this, "AssertConsumerUrl", BoErrorType.TOO_LONG);

		// Optional fields: a null value skips the length check entirely, while a non-null value of
		// 256 or more characters fails.
		String relayStateIdpInit = getRelayStateIdpInit();
		if (relayStateIdpInit != null)
			if (relayStateIdpInit.length() > 255)
				throw new MaxLengthException(this, "RelayStateIdpInit", BoErrorType.TOO_LONG);

		String nameIdSrcAttrName = getNameIdSrcAttrName();
		if (nameIdSrcAttrName == null)
			throw new MaxLengthException(this, "NameIdSrcAttrName", BoErrorType.REQUIRED);
		if (nameIdSrcAttrName.length() > 255)
			throw new MaxLengthException(this, "NameIdSrcAttrName", BoErrorType.TOO_LONG);

		String audienceRestrict = getAudienceRestrict();
		if (audienceRestrict != null)
			if (audienceRestrict.length() > 255)
				throw new MaxLengthException(this, "AudienceRestrict", BoErrorType.TOO_LONG);

		String authnContextClsRef = getAuthnContextClsRef();
		if (authnContextClsRef != null)
			if (authnContextClsRef.length() > 255)
				throw new MaxLengthException(this, "AuthnContextClsRef", BoErrorType.TOO_LONG);

}

	public Long getOrgId() {
		return orgId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAssertConsumerUrl() {
		return assertConsumerUrl;
	}

	public void setAssertConsumerUrl(String assertConsumerUrl) {
		this.assertConsumerUrl = assertConsumerUrl;
	}

	public String getRelayStateIdpInit() {
		return relayStateIdpInit;
	}

	public void setRelayStateIdpInit(String relayStateIdpInit) {
		this.relayStateIdpInit = relayStateIdpInit;
	}

	public Long getNameIdFormatId() {
		return nameIdFormatId;
	}

	public void setNameIdFormatId(Long nameIdFormatId) {
		this.nameIdFormatId = nameIdFormatId;
	}

	public String getNameIdSrcAttrName() {
		return nameIdSrcAttrName;
	}

	public void setNameIdSrcAttrName(String nameIdSrcAttrName) {
		this.nameIdSrcAttrName = nameIdSrcAttrName;
	}

	public String getAudienceRestrict() {
		return audienceRestrict;
	}

	public void setAudienceRestrict(String audienceRestrict) {
		this.audienceRestrict = audienceRestrict;
	}

	public String getAuthnContextClsRef() {
		return authnContextClsRef;
	}

	public void setAuthnContextClsRef(String authnContextClsRef) {
		this.authnContextClsRef = authnContextClsRef;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public String getLoginDescription() {
		return loginDescription;
	}

	public void setLoginDescription(String loginDescription) {
		this.loginDescription = loginDescription;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its bytes are seen by this
	 * object, and the same holds for an array passed to the setter.
	 */
	public byte[] getLoginLogo() {
		return loginLogo;
	}

	public void setLoginLogo(byte[] loginLogo) {
		this.loginLogo = loginLogo;
	}

}
