/*
 * Holds one organisation's SMS provider choice, sender and provider credentials as an entity keyed
 * by orgId. The id name is orgId, isSimpleIdentifiable returns false, and validate checks orgId
 * and caps the lengths of the four string fields.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The SMS provider settings of an organisation.
 */
public class SmsProvConfig extends Entity {
	private static final long serialVersionUID = 20261217050L;

	/**
	 * The order of these names matches the field order below.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"smsProviderTypeId",
		"senderNameOrNmbr",
		"nexmoApiKey",
		"nexmoReqSigSecret",
		"webSmsAccessToken",
		"webSmsMaxSmsPerMsg",
	};

	private Long orgId;
	private Long smsProviderTypeId;
	private String senderNameOrNmbr;
	private String nexmoApiKey;
	private String nexmoReqSigSecret;
	private String webSmsAccessToken;
	private Long webSmsMaxSmsPerMsg;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * One config per organisation, keyed by orgId like StripeConfig: updates go through
	 * OrgConfigInheritance.updateOrgConfig, not the auto-id methods.
	 */
	@Override
	public String getIdName() {
		return "orgId";
	}

	/**
	 * Returns false, in line with the id being orgId rather than an id of its own.
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	/**
	 * After the inherited checks, orgId goes to checkNotNull; the sender is capped at 100
	 * characters, the api key and request signing secret at 255 each and the access token at 512.
	 * smsProviderTypeId and webSmsMaxSmsPerMsg are not checked here.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkMaxLength("senderNameOrNmbr", getSenderNameOrNmbr(), 100);
		checkMaxLength("nexmoApiKey", getNexmoApiKey(), 255);
		checkMaxLength("nexmoReqSigSecret", getNexmoReqSigSecret(), 255);
		checkMaxLength("webSmsAccessToken", getWebSmsAccessToken(), 512);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSmsProviderTypeId() {
		return smsProviderTypeId;
	}

	public void setSmsProviderTypeId(Long smsProviderTypeId) {
		this.smsProviderTypeId = smsProviderTypeId;
	}

	public String getSenderNameOrNmbr() {
		return senderNameOrNmbr;
	}

	public void setSenderNameOrNmbr(String senderNameOrNmbr) {
		this.senderNameOrNmbr = senderNameOrNmbr;
	}

	public String getNexmoApiKey() {
		return nexmoApiKey;
	}

	public void setNexmoApiKey(String nexmoApiKey) {
		this.nexmoApiKey = nexmoApiKey;
	}

	public String getNexmoReqSigSecret() {
		return nexmoReqSigSecret;
	}

	public void setNexmoReqSigSecret(String nexmoReqSigSecret) {
		this.nexmoReqSigSecret = nexmoReqSigSecret;
	}

	public String getWebSmsAccessToken() {
		return webSmsAccessToken;
	}

	public void setWebSmsAccessToken(String webSmsAccessToken) {
		this.webSmsAccessToken = webSmsAccessToken;
	}

	/**
	 * A Long that validate does not check, so zero or negative values pass this class unchanged.
	 */
	public Long getWebSmsMaxSmsPerMsg() {
		return webSmsMaxSmsPerMsg;
	}

	public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg) {
		this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
	}
}
