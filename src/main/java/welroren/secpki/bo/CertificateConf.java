/*
 * Carries an organization id and a short name as a business object whose attribute list names the
 * short name orgShortNameLTA, so both accessor pairs reach one field. It reports neither simple
 * nor general identity yet names OrgId as its id attribute, and validation requires only the id.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class CertificateConf extends BusinessObject {
	private static final long serialVersionUID = 20230207001L;
	private Long orgId;
	private String orgShortName;

	/**
	 * dateChanged and modifiedBy have no field in this class, and the short name appears only
	 * under orgShortNameLTA.
	 */
	private static final String[] attributeNames =
			new String[] {
					"orgId","dateChanged","modifiedBy","orgShortNameLTA"
			};
	
	/**
	 * @return The BO's Id attribute name
	 */
	@Override
	public String getIdName() {
		return "OrgId";
	}
	
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	
	@Override
	public boolean isIdentifiable() {
		return false;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * A null orgId fails with REQUIRED on the attribute OrgId; the short name is never checked,
	 * and the inherited validate is not called.
	 */
	@Override
	public void validate() throws MaxLengthException {
		if (getOrgId() == null) {
			throw new MaxLengthException(this, "OrgId", BoErrorType.REQUIRED);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public String getOrgShortName() {
		return orgShortName;
	}
	
	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}

	/** The attribute orgShortNameLTA: the same value as {@link #getOrgShortName()}. */
	public String getOrgShortNameLTA() {
		return orgShortName;
	}

	/**
	 * Writes the same field as setOrgShortName, so whichever of the two setters runs last decides
	 * the value.
	 */
	public void setOrgShortNameLTA(String orgShortName) {
		this.orgShortName = orgShortName;
	}
}
