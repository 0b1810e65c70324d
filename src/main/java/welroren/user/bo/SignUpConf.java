/*
 * Holds one sign-up configuration of an organisation together with lists set alongside it: user
 * group and group template ids and objects, and its sign-up items. The stored attributes are the
 * fourteen scalar names in attributeNames; the lists and updateNullAttributes sit outside that
 * list. The two id-list setters normalise mixed input through toLongs. Two helpers read the
 * sign-up items to pick the mandatory columns and the columns that make up the user name.
 */
package welroren.user.bo;

import java.util.ArrayList;
import java.util.List;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A sign-up configuration: who may sign up, through which path, with which fields, groups and login
 * types.
 */
public class SignUpConf extends Entity {
	private static final long serialVersionUID = 20261217021L;

	/**
	 * "name" has no field in this class; validate reads it through getName(), which is inherited.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"name",
		"usecase",
		"visibility",
		"pubSignUpPath",
		"languageCode",
		"inviteDuration",
		"loginTypeIds",
		"userGroupIds",
		"enableIdReuse",
		"enableDiffMail",
		"eIdIdentActive",
		"cntngntUserTypeId",
		"modifiedBy",
	};

	private Long orgId;
	private Long usecase;
	private Long visibility;
	private Long pubSignUpPath;
	private String languageCode;
	private Long inviteDuration;
	private String loginTypeIds;
	private String userGroupIds;
	private Boolean enableIdReuse;
	private Boolean enableDiffMail;
	private Boolean eIdIdentActive;
	private Long cntngntUserTypeId;
	private Long modifiedBy;
	/**
	 * These five lists are not in attributeNames, so they are only set and read through their
	 * accessors.
	 */
	private List<Long> userGroupIdList;
	private List<Long> groupTemplateIdList;
	private List<UserGroup> userGroupList;
	private List<GroupTemplate> groupTemplateList;
	private List<SignUpItem> signUpItems;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * After the inherited checks, orgId goes to checkNotNull, name is required with at most 255
	 * characters, and languageCode, loginTypeIds and userGroupIds are capped at 10, 255 and 1024
	 * through checkMaxLength.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("name", getName(), 255);
		checkMaxLength("languageCode", getLanguageCode(), 10);
		checkMaxLength("loginTypeIds", getLoginTypeIds(), 255);
		checkMaxLength("userGroupIds", getUserGroupIds(), 1024);
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	/**
	 * The array is kept as given, not copied, and the field is transient, so it does not survive
	 * serialization and reads back as null afterwards.
	 */
	public void setUpdateNullAttributes(String[] attributeNames) {
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	/**
	 * Sets the user group ids; numbers and numeric strings are taken, <code>null</code> entries are left out.
	 */
	public void setUserGroupIdList(List<?> ids) {
		// Replaces the list with a new one built by toLongs, so later changes to the caller's list
		// are not seen; a null argument sets null.
		this.userGroupIdList = toLongs(ids);
	}

	/**
	 * Sets the group template ids; numbers and numeric strings are taken, <code>null</code> entries are left out.
	 */
	public void setGroupTemplateIdList(List<?> ids) {
		this.groupTemplateIdList = toLongs(ids);
	}

	/**
	 * Converts each entry: a Number by longValue (an Integer 7 gives 7, a Double 7.9 gives 7),
	 * anything else by trimming its toString and Long.valueOf (" 12 " gives 12), and null entries
	 * are dropped. Text that is not a whole number, such as "abc" or "7.5", throws
	 * NumberFormatException and the setter then leaves its list unchanged. Example: [3, " 4",
	 * null] gives [3, 4].
	 */
	private static List<Long> toLongs(List<?> ids) {
		// A null input gives null, while an empty input gives an empty list.
		if (ids == null) {
			return null;
		}
		List<Long> res = new ArrayList<>();
		for (Object o : ids) {
			if (o instanceof Number) {
				res.add(((Number) o).longValue());
			} else if (o != null) {
				res.add(Long.valueOf(o.toString().trim()));
			}
		}
		return res;
	}

	/**
	 * Gets the column names of the mandatory sign-up items.
	 */
	public List<String> getMandatorySignUpItems() {
		// Returns an empty list rather than null when there are no items; Boolean.TRUE.equals
		// counts a null flag as false, and a null item in signUpItems throws NullPointerException.
		// A column name appears once per matching item, so duplicates are kept.
		List<String> res = new ArrayList<>();
		if (signUpItems != null) {
			for (SignUpItem item : signUpItems) {
				if (Boolean.TRUE.equals(item.getMandatoryColumn())) {
					res.add(item.getColumnName());
				}
			}
		}
		return res;
	}

	/**
	 * Gets the column names of the sign-up items that make up the user name, in item order.
	 */
	public String[] getValueNamesOfSignUpItemsForUsername() {
		// Example: items with forUserName true, null, true and column names "firstName", "email",
		// "lastName" give ["firstName", "lastName"]; no matches, or no items, give an empty array.
		List<String> res = new ArrayList<>();
		if (signUpItems != null) {
			for (SignUpItem item : signUpItems) {
				if (Boolean.TRUE.equals(item.getForUserName())) {
					res.add(item.getColumnName());
				}
			}
		}
		return res.toArray(new String[0]);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUsecase() {
		return usecase;
	}

	public void setUsecase(Long usecase) {
		this.usecase = usecase;
	}

	public Long getVisibility() {
		return visibility;
	}

	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	public Long getPubSignUpPath() {
		return pubSignUpPath;
	}

	public void setPubSignUpPath(Long pubSignUpPath) {
		this.pubSignUpPath = pubSignUpPath;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public Long getInviteDuration() {
		return inviteDuration;
	}

	public void setInviteDuration(Long inviteDuration) {
		this.inviteDuration = inviteDuration;
	}

	public String getLoginTypeIds() {
		return loginTypeIds;
	}

	public void setLoginTypeIds(String loginTypeIds) {
		this.loginTypeIds = loginTypeIds;
	}

	public String getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(String userGroupIds) {
		this.userGroupIds = userGroupIds;
	}

	public Boolean getEnableIdReuse() {
		return enableIdReuse;
	}

	public void setEnableIdReuse(Boolean enableIdReuse) {
		this.enableIdReuse = enableIdReuse;
	}

	public Boolean getEnableDiffMail() {
		return enableDiffMail;
	}

	public void setEnableDiffMail(Boolean enableDiffMail) {
		this.enableDiffMail = enableDiffMail;
	}

	public Boolean geteIdIdentActive() {
		return eIdIdentActive;
	}

	public void seteIdIdentActive(Boolean eIdIdentActive) {
		this.eIdIdentActive = eIdIdentActive;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * The list built by toLongs is returned directly, so changes made by the caller show in the
	 * entity.
	 */
	public List<Long> getUserGroupIdList() {
		return userGroupIdList;
	}

	public List<Long> getGroupTemplateIdList() {
		return groupTemplateIdList;
	}

	public List<UserGroup> getUserGroupList() {
		return userGroupList;
	}

	public void setUserGroupList(List<UserGroup> userGroupList) {
		this.userGroupList = userGroupList;
	}

	public List<GroupTemplate> getGroupTemplateList() {
		return groupTemplateList;
	}

	public void setGroupTemplateList(List<GroupTemplate> groupTemplateList) {
		this.groupTemplateList = groupTemplateList;
	}

	public List<SignUpItem> getSignUpItems() {
		return signUpItems;
	}

	public void setSignUpItems(List<SignUpItem> signUpItems) {
		this.signUpItems = signUpItems;
	}
}
