/*
 * Links a registration authority to an external LDAP directory whose users it serves. The link has
 * no single id of its own: getIdName returns both attribute names comma-joined and
 * isSimpleIdentifiable returns false. validate adds to the superclass checks a requirement that
 * both ids be set.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An LDAP directory whose users a registration authority serves.
 */
public class RegAuthExtLdapDr extends Entity {
	private static final long serialVersionUID = 20261217112L;

	private static final String[] attributeNames = {
		"registAuthId",
		"extLdapDirId",
	};

	private Long registAuthId;
	private Long extLdapDirId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "registAuthId,extLdapDirId";
	}

	/**
	 * super.validate runs first, so its checks apply before the two id checks.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("registAuthId", getRegistAuthId());
		checkNotNull("extLdapDirId", getExtLdapDirId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}
}
