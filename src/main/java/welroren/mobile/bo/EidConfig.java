package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.EidConfigTypeDao;

/**
 * BO für eID-Client-Konfiguration eines Mandanten
 */
public class EidConfig extends BusinessObject {

	private static final long serialVersionUID = 20240422001L;

	private Long orgId;

	/**
	 * toString resolves this value to a name through EidConfigTypeDao.
	 */
	private Long configTypeSelect;

	/**
	 * The private keys are raw byte arrays. The getters and setters pass the same array instance
	 * through, so a caller that modifies it modifies this object.
	 */
	private byte[] reqSigningPrivKey;

	private byte[] respDecrypPrivKey;

	/**
	 * Fields for SAML and for OIDC sit side by side. This class does not check that only the ones
	 * matching configTypeSelect are filled.
	 */
	private String samlReqReceiverUrl;

	private String issuerUrl;

	private String oidcEndpoint;

	private String oidcClientId;

	private String oidcClientSecret;

	private String oidcIssuerUrl;

	private static final String[] attributeNames =
	{
        "orgId", "configTypeSelect", "reqSigningPrivKey", "respDecrypPrivKey",
        "samlReqReceiverUrl", "issuerUrl", "oidcEndpoint", "oidcClientId", "oidcClientSecret", "oidcIssuerUrl"
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Keyed by orgId alone rather than a generated id, so both identifiable flags are false.
	 */
	@Override
	public String getIdName() {
		return "orgId";
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}


	/**
	 * Erhalte orgId
	 *
	 * @return orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Setze orgId
	 *
	 * @param orgId
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Erhalte configTypeSelect
	 *
	 * @return configTypeSelect
	 */
	public Long getConfigTypeSelect() {
		return configTypeSelect;
	}

	/**
	 * Setze configTypeSelect
	 *
	 * @param configTypeSelect
	 */
	public void setConfigTypeSelect(Long configTypeSelect) {
		this.configTypeSelect = configTypeSelect;
	}

	/**
	 * Erhalte reqSigningPrivKey
	 *
	 * @return reqSigningPrivKey
	 */
	public byte[] getReqSigningPrivKey() {
		return reqSigningPrivKey;
	}

	/**
	 * Setze reqSigningPrivKey
	 *
	 * @param reqSigningPrivKey
	 */
	public void setReqSigningPrivKey(byte[] reqSigningPrivKey) {
		this.reqSigningPrivKey = reqSigningPrivKey;
	}

	/**
	 * Erhalte respDecrypPrivKey
	 *
	 * @return respDecrypPrivKey
	 */
	public byte[] getRespDecrypPrivKey() {
		return respDecrypPrivKey;
	}

	/**
	 * Setze respDecrypPrivKey
	 *
	 * @param respDecrypPrivKey
	 */
	public void setRespDecrypPrivKey(byte[] respDecrypPrivKey) {
		this.respDecrypPrivKey = respDecrypPrivKey;
	}

	/**
	 * Erhalte samlReqReceiverUrl
	 *
	 * @return samlReqReceiverUrl
	 */
	public String getSamlReqReceiverUrl() {
		return samlReqReceiverUrl;
	}

	/**
	 * Setze samlReqReceiverUrl
	 *
	 * @param samlReqReceiverUrl
	 */
	public void setSamlReqReceiverUrl(String samlReqReceiverUrl) {
		this.samlReqReceiverUrl = samlReqReceiverUrl;
	}

	/**
	 * Erhalte issuerUrl
	 *
	 * @return issuerUrl
	 */
	public String getIssuerUrl() {
		return issuerUrl;
	}

	/**
	 * Setze issuerUrl
	 *
	 * @param issuerUrl
	 */
	public void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	/**
	 * Erhalte oidcEndpoint
	 *
	 * @return oidcEndpoint
	 */
	public String getOidcEndpoint() {
		return oidcEndpoint;
	}

	/**
	 * Setze oidcEndpoint
	 *
	 * @param oidcEndpoint
	 */
	public void setOidcEndpoint(String oidcEndpoint) {
		this.oidcEndpoint = oidcEndpoint;
	}

	/**
	 * Erhalte oidcClientId
	 *
	 * @return oidcClientId
	 */
	public String getOidcClientId() {
		return oidcClientId;
	}

	/**
	 * Setze oidcClientId
	 *
	 * @param oidcClientId
	 */
	public void setOidcClientId(String oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	/**
	 * Erhalte oidcClientSecret
	 *
	 * @return oidcClientSecret
	 */
	public String getOidcClientSecret() {
		return oidcClientSecret;
	}

	/**
	 * Setze oidcClientSecret
	 *
	 * @param oidcClientSecret
	 */
	public void setOidcClientSecret(String oidcClientSecret) {
		this.oidcClientSecret = oidcClientSecret;
	}

	/**
	 * Erhalte oidcIssuerUrl
	 *
	 * @return oidcIssuerUrl
	 */
	public String getOidcIssuerUrl() {
		return oidcIssuerUrl;
	}

	/**
	 * Setze oidcIssuerUrl
	 *
	 * @param oidcIssuerUrl
	 */
	public void setOidcIssuerUrl(String oidcIssuerUrl) {
		this.oidcIssuerUrl = oidcIssuerUrl;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// configTypeSelect must be non-null here, because a null value throws NullPointerException
		// from intValue(). The Long is narrowed to int before the lookup, so 4294967297 becomes 1.
		// Only orgId and the type name are printed; keys, secret and URLs are left out.
		return "eID Config [orgId=" + orgId + " configTypeSelect=" + EidConfigTypeDao.getEidConfigTypeName(configTypeSelect.intValue()) + "]";
	}
}
