/*
 * Holds one group name attached to a contingent user type. The class has no single id of its own:
 * a record is keyed by the user type id and the group name together.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Gruppe einer Benutzertyp-Definition für Signaturkontingente
 */
@SuppressWarnings("unused")
public class CntngntUserGroup extends BusinessObject {

	private static final long serialVersionUID = 20250715001L;

	private Long cntngntUserTypeId;

	private String groupName;

	/**
	 * These names are the same strings that getIdName joins with a comma, so renaming a field
	 * means changing both places.
	 */
	private static final String[] attributeNames =
	{
        "cntngntUserTypeId", "groupName"
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

    @Override
    public String getIdName() {
        // The key is a comma-separated pair with no spaces. For example, type 7 with group "sales"
        // is told apart from type 8 with group "sales" only by the type id.
        return "cntngntUserTypeId,groupName";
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
	 * Setze cntngntUserTypeId
	 *
	 * @param cntngntUserTypeId
	 */
	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	/**
	 * Erhalte groupName
	 *
	 * @return groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Setze groupName
	 *
	 * @param groupName
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
