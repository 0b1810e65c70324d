/*
 * Ties an external LDAP directory id to a generic user group id within an organisation. The three
 * ids together form the key, and the record has no single id of its own.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

@SuppressWarnings("unused")
public class ExtLdapAutoGroup extends BusinessObject {

	private static final long serialVersionUID = 20250627001L;

	/**
	 * The uppercase ID spelling here matches the fields, the accessors and the key string in
	 * getIdName.
	 */
	private static final String[] attributeNames =
	{
		"extLdapDirID", "genericUserGroupID", "orgID"
	};

	/**
	 * Erhalte die Attributliste
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Nicht über eine eigene ID identifizierbar
	 */
	@Override
	public boolean isIdentifiable()
	{
		return false;
	}

	/**
	 * Erhalte den Namen des Primärschlüssels
	 */
	@Override
	public String getIdName()
	{
		// The key columns are in the order directory, group, organisation. For example, directory
		// 3, group 9 and organisation 1 form one key, so a record is found only when all three
		// values match.
		return "extLdapDirID,genericUserGroupID,orgID";
	}

	//
	// Feldvariablen
	//
	private Long extLdapDirID;

	private Long genericUserGroupID;

	private Long orgID;

	//
	// Setter- / Getter-Methoden
	//
	public Long getExtLdapDirID() {
		return extLdapDirID;
	}

	public void setExtLdapDirID(Long extLdapDirID) {
		this.extLdapDirID = extLdapDirID;
	}

	public Long getGenericUserGroupID() {
		return genericUserGroupID;
	}

	public void setGenericUserGroupID(Long genericUserGroupID) {
		this.genericUserGroupID = genericUserGroupID;
	}

	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}
}
