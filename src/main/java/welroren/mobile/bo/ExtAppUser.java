package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO für App-Nutzer, die von einem externen LDAP-Verzeichnis stammen
 */
@SuppressWarnings("unused")
public class ExtAppUser extends BusinessObject {

	/**
	 * The order follows the field declarations below.
	 */
	private static final String[] attributeNames = {
		"userIdId", "extLdapDirId", "oidcIdentityProvId", "extUserAttribute"
	};

	private static final long serialVersionUID = 20210210001L;

	private Long userIdId;

	private Long extLdapDirId;

	private Long oidcIdentityProvId;

	private String extUserAttribute;

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userId) {
		this.userIdId = userId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long ldapDirId) {
		this.extLdapDirId = ldapDirId;
	}

	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	/**
	 * @return der Name eines Attributs im LDAP Eintrag des Benutzers,
	 * 			der dem secsignID Namen entspricht<p>
	 * 			Die externe OIDC-ID wird hier ebenfalls so gespeichert
	 */
	public String getExtUserAttribute() {
		return extUserAttribute;
	}

	/**
	 * @param extUserAttribute der Name eines Attributs im LDAP Eintrag des Benutzers,
	 * 				der dem secsignID Namen entspricht<p>
	 * 				Die externe OIDC-ID wird hier ebenfalls so gespeichert
	 */
	public void setExtUserAttribute(String extUserAttribute) {
		this.extUserAttribute = extUserAttribute;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws MaxLengthException {
		// userIdId is required. extUserAttribute is required because it is part of the key.
		if (getUserIdId() == null) {
			throw new MaxLengthException(this, "userIdId", BoErrorType.REQUIRED);
		}
		Long extLdapDirId = getExtLdapDirId();
		Long oidcIdentityProvId = getOidcIdentityProvId();
		// At least one source must be set, and setting both passes. If neither is set, the error
		// is reported under the combined name "extLdapDirId and oidcIdentityProvId".
		if (extLdapDirId == null && oidcIdentityProvId == null) {
			throw new MaxLengthException(this, "extLdapDirId and oidcIdentityProvId", BoErrorType.REQUIRED);
		}
		if (getExtUserAttribute() == null)
		{
			throw new MaxLengthException(this, "extUserAttribute", BoErrorType.REQUIRED);
		}
	}

	/**
	 * userIdId and extUserAttribute together form the key. extUserAttribute also holds the
	 * external OIDC id, so one user may have one entry per external attribute.
	 */
	@Override
	public String getIdName() {
		return "userIdId,extUserAttribute";
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}

	/**
	 * Erhalte die Attribute
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
