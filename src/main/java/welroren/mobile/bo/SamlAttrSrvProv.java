/*
 * Links one service provider id to one response attribute id as a persistable entity; validate
 * requires both ids.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A SAML attribute sent to a service provider.
 */
public class SamlAttrSrvProv extends Entity {
	private static final long serialVersionUID = 20261217078L;

	/**
	 * Two references only. Unlike SamlSPUserGroup, this class overrides neither getIdName nor
	 * isSimpleIdentifiable, so it keeps the base class's identity handling.
	 */
	private static final String[] attributeNames = {
		"serviceProvId",
		"respAttribId",
	};

	private Long serviceProvId;
	private Long respAttribId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("serviceProvId", getServiceProvId());
		checkNotNull("respAttribId", getRespAttribId());
	}

	public Long getServiceProvId() {
		return serviceProvId;
	}

	public void setServiceProvId(Long serviceProvId) {
		this.serviceProvId = serviceProvId;
	}

	public Long getRespAttribId() {
		return respAttribId;
	}

	public void setRespAttribId(Long respAttribId) {
		this.respAttribId = respAttribId;
	}
}
