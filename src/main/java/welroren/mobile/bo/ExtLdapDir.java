/*
 * Holds the settings for one directory of an organisation: connection data, search bases, object
 * class and attribute names, and the list of ExtLdapUseCase rows that switch its use cases on.
 * validate enforces required fields and length limits on the persisted attributes. The use-case
 * getters scan useCases on every call for a row with a matching number, so they reflect the list
 * as it is at that moment. While the list is null, every use-case flag is false and every group or
 * mapping is null. The attribute getters collect the configured attribute names into fresh arrays
 * and leave out the unset ones.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.List;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An LDAP or Active Directory server an organisation reads users and groups from: connection, the
 * attribute and object class names to use, and the use cases it serves.
 */
public class ExtLdapDir extends Entity {
	private static final long serialVersionUID = 20261217060L;

	/**
	 * Persisted attribute names returned by defAttributes. name and shortName have no field in
	 * this class, and validate reads name through the inherited getName. useCases is not listed,
	 * so it has to be filled in through setUseCases.
	 */
	private static final String[] attributeNames = {
		"name",
		"shortName",
		"orgId",
		"url",
		"login",
		"password",
		"usersBaseDn",
		"userGroupBaseDn",
		"active",
		"resolveName",
		"samAccountNameOnly",
		"lookupNestedGroupsDepth",
		"userClass",
		"personClass",
		"groupClass",
		"organizationalUnitClass",
		"samAccountNameAttr",
		"userPrincipalNameAttr",
		"objectGuidAttr",
		"objectSidAttr",
		"mailAttr",
		"givenNameAttr",
		"surnameAttr",
		"middleNameAttr",
		"titleAttr",
		"mobileAttr",
		"landlineAttr",
		"languageAttr",
		"nationalityAttr",
		"birthPlaceAttr",
		"birthCountryAttr",
		"address1Attr",
		"coAttr",
		"zipCodeAttr",
		"cityAttr",
		"stateAttr",
		"countryAttr",
		"companyAttr",
		"departmentAttr",
		"memberOfAttr",
		"memberAttr",
		"userGroupCnAttr",
		"ouAttr",
		"additionalAttrs",
		"urlAfterLogin",
	};

	private Long orgId;
	private String url;
	private String login;
	/**
	 * Stored and returned exactly as given; validate only limits it to 512 characters.
	 */
	private String password;
	private String usersBaseDn;
	private String userGroupBaseDn;
	/**
	 * No use-case getter reads this flag; they depend only on the active flag of each
	 * ExtLdapUseCase row.
	 */
	private Boolean active;
	private Boolean resolveName;
	private Boolean samAccountNameOnly;
	/**
	 * validate does no range check, so null, zero or negative values pass unchanged.
	 */
	private Long lookupNestedGroupsDepth;
	private String userClass;
	private String personClass;
	private String groupClass;
	private String organizationalUnitClass;
	private String samAccountNameAttr;
	private String userPrincipalNameAttr;
	private String objectGuidAttr;
	private String objectSidAttr;
	private String mailAttr;
	private String givenNameAttr;
	private String surnameAttr;
	private String middleNameAttr;
	private String titleAttr;
	private String mobileAttr;
	private String landlineAttr;
	private String languageAttr;
	private String nationalityAttr;
	private String birthPlaceAttr;
	private String birthCountryAttr;
	private String address1Attr;
	private String coAttr;
	private String zipCodeAttr;
	private String cityAttr;
	private String stateAttr;
	private String countryAttr;
	private String companyAttr;
	private String departmentAttr;
	private String memberOfAttr;
	private String memberAttr;
	private String userGroupCnAttr;
	private String ouAttr;
	/**
	 * A single comma separated string rather than an array; getAdditionalAttributes splits it each
	 * time it is called.
	 */
	private String additionalAttrs;
	private String urlAfterLogin;
	/**
	 * Not in attributeNames, so it is not among the persisted attributes listed above. It may be
	 * null, which findUseCase treats like an empty list.
	 */
	private List<ExtLdapUseCase> useCases;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The inherited checks run first, then this class's own. name (255) and url (512) go
		// through checkRequiredLength, and every other declared string field goes through
		// checkMaxLength with the limit shown. shortName, the Boolean flags,
		// lookupNestedGroupsDepth and the useCases entries get no check here.
		super.validate();
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("url", getUrl(), 512);
		checkMaxLength("login", getLogin(), 512);
		checkMaxLength("password", getPassword(), 512);
		// Distinguished names get 1024 characters and object class and attribute names get 100.
		// The free-form additionalAttrs and urlAfterLogin get 1024 again.
		checkMaxLength("usersBaseDn", getUsersBaseDn(), 1024);
		checkMaxLength("userGroupBaseDn", getUserGroupBaseDn(), 1024);
		checkMaxLength("userClass", getUserClass(), 100);
		checkMaxLength("personClass", getPersonClass(), 100);
		checkMaxLength("groupClass", getGroupClass(), 100);
		checkMaxLength("organizationalUnitClass", getOrganizationalUnitClass(), 100);
		checkMaxLength("samAccountNameAttr", getSamAccountNameAttr(), 100);
		checkMaxLength("userPrincipalNameAttr", getUserPrincipalNameAttr(), 100);
		checkMaxLength("objectGuidAttr", getObjectGuidAttr(), 100);
		checkMaxLength("objectSidAttr", getObjectSidAttr(), 100);
		checkMaxLength("mailAttr", getMailAttr(), 100);
		checkMaxLength("givenNameAttr", getGivenNameAttr(), 100);
		checkMaxLength("surnameAttr", getSurnameAttr(), 100);
		checkMaxLength("middleNameAttr", getMiddleNameAttr(), 100);
		checkMaxLength("titleAttr", getTitleAttr(), 100);
		checkMaxLength("mobileAttr", getMobileAttr(), 100);
		checkMaxLength("landlineAttr", getLandlineAttr(), 100);
		checkMaxLength("languageAttr", getLanguageAttr(), 100);
		checkMaxLength("nationalityAttr", getNationalityAttr(), 100);
		checkMaxLength("birthPlaceAttr", getBirthPlaceAttr(), 100);
		checkMaxLength("birthCountryAttr", getBirthCountryAttr(), 100);
		checkMaxLength("address1Attr", getAddress1Attr(), 100);
		checkMaxLength("coAttr", getCoAttr(), 100);
		checkMaxLength("zipCodeAttr", getZipCodeAttr(), 100);
		checkMaxLength("cityAttr", getCityAttr(), 100);
		checkMaxLength("stateAttr", getStateAttr(), 100);
		checkMaxLength("countryAttr", getCountryAttr(), 100);
		checkMaxLength("companyAttr", getCompanyAttr(), 100);
		checkMaxLength("departmentAttr", getDepartmentAttr(), 100);
		checkMaxLength("memberOfAttr", getMemberOfAttr(), 100);
		checkMaxLength("memberAttr", getMemberAttr(), 100);
		checkMaxLength("userGroupCnAttr", getUserGroupCnAttr(), 100);
		checkMaxLength("ouAttr", getOuAttr(), 100);
		checkMaxLength("additionalAttrs", getAdditionalAttrs(), 1024);
		checkMaxLength("urlAfterLogin", getUrlAfterLogin(), 1024);
	}

	/** Use case: log in to the dashboard with directory credentials. */
	public static final int UC_DASHBOARD_LOGIN = 3;
	/** Use case: read profile data from the directory. */
	public static final int UC_GET_PROFILE_DATA = 5;
	/** Use case: create SecSign IDs (accounts) for directory users. */
	public static final int UC_ACCOUNT_CREATION = 6;
	/** Use case: SAML login against the directory. */
	public static final int UC_SAML_LOGIN = 8;
	/** Use case: REST login against the directory. */
	public static final int UC_REST_LOGIN = 10;
	/** Use case: find signers for the signature portal. */
	public static final int UC_SIGNATURE_PORTAL_SIGNER = 14;

	/**
	 * A linear scan that returns the first row whose useCaseId equals the number. Rows with a null
	 * useCaseId are skipped instead of being unboxed. If two rows share a number, the later one is
	 * never seen. Example: rows (6, active false) then (6, active true) make findUseCase(6) return
	 * the first row, so account creation reads as off.
	 */
	private ExtLdapUseCase findUseCase(int useCaseId) {
		if (useCases != null) {
			for (ExtLdapUseCase uc : useCases) {
				if (uc.getUseCaseId() != null && uc.getUseCaseId().intValue() == useCaseId) {
					return uc;
				}
			}
		}
		return null;
	}

	/**
	 * Declared as Boolean but never returns null. A missing row, or a row whose active is null or
	 * false, gives false, so only an explicit TRUE enables a use case.
	 */
	private Boolean isUseCaseActive(int useCaseId) {
		ExtLdapUseCase uc = findUseCase(useCaseId);
		return uc != null && Boolean.TRUE.equals(uc.getActive());
	}

	/**
	 * Gets the user group a user must belong to for a use case.
	 *
	 * @param useCaseId the use case
	 * @return the group's distinguished name, or <code>null</code> when the use case has none
	 */
	public String getRequiredUserGroup(int useCaseId) {
		// A null result does not tell whether the row is missing or merely has no group; callers
		// see both cases the same way.
		ExtLdapUseCase uc = findUseCase(useCaseId);
		return uc == null ? null : uc.getRequiredUserGroup();
	}

	/**
	 * Gets the base DNs (separated by ";") searched for a use case.
	 *
	 * @param useCaseId the use case
	 * @return the base DNs, or <code>null</code> when the use case has none
	 */
	public String getAutoGroupMapping(int useCaseId) {
		// The string is returned as stored, without splitting. Null means either that no row
		// exists or that the row has no mapping.
		ExtLdapUseCase uc = findUseCase(useCaseId);
		return uc == null ? null : uc.getAutoGroupMapping();
	}

	/**
	 * Reports account creation as on only when the UC_ACCOUNT_CREATION row exists and its active
	 * flag is TRUE.
	 */
	public Boolean getUcSecSignCreation() {
		return isUseCaseActive(UC_ACCOUNT_CREATION);
	}

	/**
	 * Whether account creation is limited to the members of a required user group.
	 */
	public Boolean getUcCheckUserGroupAccountCreation() {
		// Both conditions are needed. An active row whose requiredUserGroup is null or "" gives
		// false, and so does a non-empty group on an inactive row. A group made only of spaces
		// counts as set. The row is looked up twice, once by each helper.
		String group = getRequiredUserGroup(UC_ACCOUNT_CREATION);
		return isUseCaseActive(UC_ACCOUNT_CREATION) && group != null && !group.isEmpty();
	}

	/**
	 * Like the getters after it, this is a thin wrapper over isUseCaseActive for one UC_ constant.
	 * None of them looks at the directory's own active field.
	 */
	public Boolean getUcSamlLoginLdap() {
		return isUseCaseActive(UC_SAML_LOGIN);
	}

	public Boolean getUcDashboardLogin() {
		return isUseCaseActive(UC_DASHBOARD_LOGIN);
	}

	public Boolean getUcRestLoginLdap() {
		return isUseCaseActive(UC_REST_LOGIN);
	}

	public Boolean getUcGetProfileData() {
		return isUseCaseActive(UC_GET_PROFILE_DATA);
	}

	public Boolean getUcSignaturePortalSigner() {
		return isUseCaseActive(UC_SIGNATURE_PORTAL_SIGNER);
	}

	/**
	 * Keeps order and duplicates and drops only null and empty strings, so whitespace-only names
	 * such as " " remain. The result is always a new array, which is empty when nothing is set.
	 */
	private static String[] nonEmpty(String... names) {
		return Arrays.stream(names).filter(n -> n != null && !n.isEmpty()).toArray(String[]::new);
	}

	/**
	 * Gets the configured names of the user attributes to read.
	 */
	public String[] getUserAttributes() {
		// Lists 24 attribute fields in a fixed order. memberAttr, userGroupCnAttr, ouAttr and
		// additionalAttrs are not among them. If two fields hold the same name, that name appears
		// twice. When every field is unset, the array is empty.
		return nonEmpty(samAccountNameAttr, userPrincipalNameAttr, objectGuidAttr, objectSidAttr, mailAttr, givenNameAttr, surnameAttr,
				middleNameAttr, titleAttr, mobileAttr, landlineAttr, languageAttr, nationalityAttr, birthPlaceAttr, birthCountryAttr,
				address1Attr, coAttr, zipCodeAttr, cityAttr, stateAttr, countryAttr, companyAttr, departmentAttr, memberOfAttr);
	}

	/**
	 * Gets the configured names of the group attributes to read.
	 */
	public String[] getGroupAttributes() {
		// The order follows the arguments: userGroupCnAttr, memberAttr, objectGuidAttr.
		// objectGuidAttr is shared with getUserAttributes, so the same name can appear in both
		// arrays.
		return nonEmpty(userGroupCnAttr, memberAttr, objectGuidAttr);
	}

	/**
	 * Gets the configured names of the organisational unit attributes to read.
	 */
	public String[] getOuAttributes() {
		// Returns zero or one element, depending on whether ouAttr is set.
		return nonEmpty(ouAttr);
	}

	/**
	 * Gets the further attributes to read, configured as a comma separated list.
	 */
	public String[] getAdditionalAttributes() {
		// Splits on commas, trims each piece and drops the empty ones. Example: "mail, ,cn ,,"
		// splits into "mail", " " and "cn ", because String.split discards trailing empty strings.
		// Trimming gives "mail", "" and "cn", and the method returns ["mail", "cn"]. null and ""
		// both give an empty array.
		return additionalAttrs == null ? new String[0] : nonEmpty(Arrays.stream(additionalAttrs.split(",")).map(String::trim).toArray(String[]::new));
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Keeps the value exactly as passed; the 512-character limit applies only when validate runs.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsersBaseDn() {
		return usersBaseDn;
	}

	public void setUsersBaseDn(String usersBaseDn) {
		this.usersBaseDn = usersBaseDn;
	}

	public String getUserGroupBaseDn() {
		return userGroupBaseDn;
	}

	public void setUserGroupBaseDn(String userGroupBaseDn) {
		this.userGroupBaseDn = userGroupBaseDn;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getResolveName() {
		return resolveName;
	}

	public void setResolveName(Boolean resolveName) {
		this.resolveName = resolveName;
	}

	public Boolean getSamAccountNameOnly() {
		return samAccountNameOnly;
	}

	public void setSamAccountNameOnly(Boolean samAccountNameOnly) {
		this.samAccountNameOnly = samAccountNameOnly;
	}

	public Long getLookupNestedGroupsDepth() {
		return lookupNestedGroupsDepth;
	}

	public void setLookupNestedGroupsDepth(Long lookupNestedGroupsDepth) {
		this.lookupNestedGroupsDepth = lookupNestedGroupsDepth;
	}

	public String getUserClass() {
		return userClass;
	}

	public void setUserClass(String userClass) {
		this.userClass = userClass;
	}

	public String getPersonClass() {
		return personClass;
	}

	public void setPersonClass(String personClass) {
		this.personClass = personClass;
	}

	public String getGroupClass() {
		return groupClass;
	}

	public void setGroupClass(String groupClass) {
		this.groupClass = groupClass;
	}

	public String getOrganizationalUnitClass() {
		return organizationalUnitClass;
	}

	public void setOrganizationalUnitClass(String organizationalUnitClass) {
		this.organizationalUnitClass = organizationalUnitClass;
	}

	public String getSamAccountNameAttr() {
		return samAccountNameAttr;
	}

	public void setSamAccountNameAttr(String samAccountNameAttr) {
		this.samAccountNameAttr = samAccountNameAttr;
	}

	public String getUserPrincipalNameAttr() {
		return userPrincipalNameAttr;
	}

	public void setUserPrincipalNameAttr(String userPrincipalNameAttr) {
		this.userPrincipalNameAttr = userPrincipalNameAttr;
	}

	public String getObjectGuidAttr() {
		return objectGuidAttr;
	}

	public void setObjectGuidAttr(String objectGuidAttr) {
		this.objectGuidAttr = objectGuidAttr;
	}

	public String getObjectSidAttr() {
		return objectSidAttr;
	}

	public void setObjectSidAttr(String objectSidAttr) {
		this.objectSidAttr = objectSidAttr;
	}

	public String getMailAttr() {
		return mailAttr;
	}

	public void setMailAttr(String mailAttr) {
		this.mailAttr = mailAttr;
	}

	public String getGivenNameAttr() {
		return givenNameAttr;
	}

	public void setGivenNameAttr(String givenNameAttr) {
		this.givenNameAttr = givenNameAttr;
	}

	public String getSurnameAttr() {
		return surnameAttr;
	}

	public void setSurnameAttr(String surnameAttr) {
		this.surnameAttr = surnameAttr;
	}

	public String getMiddleNameAttr() {
		return middleNameAttr;
	}

	public void setMiddleNameAttr(String middleNameAttr) {
		this.middleNameAttr = middleNameAttr;
	}

	public String getTitleAttr() {
		return titleAttr;
	}

	public void setTitleAttr(String titleAttr) {
		this.titleAttr = titleAttr;
	}

	public String getMobileAttr() {
		return mobileAttr;
	}

	public void setMobileAttr(String mobileAttr) {
		this.mobileAttr = mobileAttr;
	}

	public String getLandlineAttr() {
		return landlineAttr;
	}

	public void setLandlineAttr(String landlineAttr) {
		this.landlineAttr = landlineAttr;
	}

	public String getLanguageAttr() {
		return languageAttr;
	}

	public void setLanguageAttr(String languageAttr) {
		this.languageAttr = languageAttr;
	}

	public String getNationalityAttr() {
		return nationalityAttr;
	}

	public void setNationalityAttr(String nationalityAttr) {
		this.nationalityAttr = nationalityAttr;
	}

	public String getBirthPlaceAttr() {
		return birthPlaceAttr;
	}

	public void setBirthPlaceAttr(String birthPlaceAttr) {
		this.birthPlaceAttr = birthPlaceAttr;
	}

	public String getBirthCountryAttr() {
		return birthCountryAttr;
	}

	public void setBirthCountryAttr(String birthCountryAttr) {
		this.birthCountryAttr = birthCountryAttr;
	}

	public String getAddress1Attr() {
		return address1Attr;
	}

	public void setAddress1Attr(String address1Attr) {
		this.address1Attr = address1Attr;
	}

	public String getCoAttr() {
		return coAttr;
	}

	public void setCoAttr(String coAttr) {
		this.coAttr = coAttr;
	}

	public String getZipCodeAttr() {
		return zipCodeAttr;
	}

	public void setZipCodeAttr(String zipCodeAttr) {
		this.zipCodeAttr = zipCodeAttr;
	}

	public String getCityAttr() {
		return cityAttr;
	}

	public void setCityAttr(String cityAttr) {
		this.cityAttr = cityAttr;
	}

	public String getStateAttr() {
		return stateAttr;
	}

	public void setStateAttr(String stateAttr) {
		this.stateAttr = stateAttr;
	}

	public String getCountryAttr() {
		return countryAttr;
	}

	public void setCountryAttr(String countryAttr) {
		this.countryAttr = countryAttr;
	}

	public String getCompanyAttr() {
		return companyAttr;
	}

	public void setCompanyAttr(String companyAttr) {
		this.companyAttr = companyAttr;
	}

	public String getDepartmentAttr() {
		return departmentAttr;
	}

	public void setDepartmentAttr(String departmentAttr) {
		this.departmentAttr = departmentAttr;
	}

	public String getMemberOfAttr() {
		return memberOfAttr;
	}

	public void setMemberOfAttr(String memberOfAttr) {
		this.memberOfAttr = memberOfAttr;
	}

	public String getMemberAttr() {
		return memberAttr;
	}

	public void setMemberAttr(String memberAttr) {
		this.memberAttr = memberAttr;
	}

	public String getUserGroupCnAttr() {
		return userGroupCnAttr;
	}

	public void setUserGroupCnAttr(String userGroupCnAttr) {
		this.userGroupCnAttr = userGroupCnAttr;
	}

	public String getOuAttr() {
		return ouAttr;
	}

	public void setOuAttr(String ouAttr) {
		this.ouAttr = ouAttr;
	}

	public String getAdditionalAttrs() {
		return additionalAttrs;
	}

	/**
	 * getAdditionalAttributes reads this as a comma separated list; spaces around the names do no
	 * harm because that method trims them.
	 */
	public void setAdditionalAttrs(String additionalAttrs) {
		this.additionalAttrs = additionalAttrs;
	}

	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}

	/**
	 * Returns the live list, so any change a caller makes to it shows up in every later use-case
	 * lookup. The value may be null.
	 */
	public List<ExtLdapUseCase> getUseCases() {
		return useCases;
	}

	/**
	 * Keeps the list reference itself, not a copy. Passing null turns every use case off and makes
	 * every group or mapping lookup return null.
	 */
	public void setUseCases(List<ExtLdapUseCase> useCases) {
		this.useCases = useCases;
	}
}
