/*
 * Maps an OIDC identity provider within an organisation to an attribute source, with sourceId
 * naming the value at that source. validate requires orgId, idpId and attrSourceId after the base
 * checks, while sourceId is optional.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A source of claim values of an OIDC identity provider.
 */
public class OidcAttrSource extends Entity {
	private static final long serialVersionUID = 20261217069L;

	private static final String[] attributeNames = {
		"orgId",
		"idpId",
		"attrSourceId",
		"sourceId",
	};

	private Long orgId;
	private Long idpId;
	/**
	 * Numeric id of the source, distinct from the text in sourceId.
	 */
	private Long attrSourceId;
	private String sourceId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("idpId", getIdpId());
		checkNotNull("attrSourceId", getAttrSourceId());
		// sourceId may be null because only its length is checked: at most 255 characters.
		checkMaxLength("sourceId", getSourceId(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getIdpId() {
		return idpId;
	}

	public void setIdpId(Long idpId) {
		this.idpId = idpId;
	}

	public Long getAttrSourceId() {
		return attrSourceId;
	}

	public void setAttrSourceId(Long attrSourceId) {
		this.attrSourceId = attrSourceId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
}
