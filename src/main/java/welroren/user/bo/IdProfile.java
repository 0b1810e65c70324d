/*
 * Builds the identity profile of one user id on top of the name, title, e-mail, mobile number,
 * company and user name accessors inherited from ProfileData. It adds middle name, address, birth
 * data, directory keys, four verification flags, active and blocked flags, an annotation and one
 * visibility value per shown field. attributeNames lists 75 stored names, and getMobilPhoneNr with
 * setMobilPhoneNr map the listed name mobilPhoneNr onto the inherited mobilePhoneNr.
 * setPublicAndVerfiedDefaultValues fills whichever of the 32 visibility values and four
 * verification flags are still null. validate checks userIdId and ten length limits, and
 * getCommonName builds the name that getFullName returns.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

/**
 * The identity profile of a user id: name, contact data, address, birth data, directory keys and, per
 * field, its visibility.
 */
public class IdProfile extends ProfileData {
	private static final long serialVersionUID = 20261217007L;

	/**
	 * Order runs from identity and contact data through address, birth and directory data, flags
	 * and annotation to the 32 visibility names; userName, firstName, lastName, title,
	 * emailAddress, mobilPhoneNr and companyName have no field in this class and are served by
	 * inherited or mapped accessors, while secSignId and updateNullAttributes are not listed.
	 */
	private static final String[] attributeNames = {
		"userIdId",
		"userName",
		"firstName",
		"middleName",
		"lastName",
		"title",
		"salutation",
		"nobilityTitle",
		"emailAddress",
		"emailAddressVerifd",
		"mobilPhoneNr",
		"mobilPhoneNrVerifd",
		"landlineNr",
		"landlineNrVerifd",
		"address1",
		"address2",
		"co",
		"zipCode",
		"city",
		"state",
		"country",
		"companyName",
		"department",
		"position",
		"birthDate",
		"birthPlace",
		"birthCountry",
		"nationality",
		"language",
		"mailSalutation",
		"userPrincipalName",
		"adObjectGUID",
		"adObjectSid",
		"iban",
		"attrAddition1",
		"attrAddition2",
		"bbsExportDate1",
		"bbsExportDate2",
		"identityVerified",
		"extLdapDirId",
		"active",
		"blocked",
		"annotation",
		"prfVisibility",
		"identVisib",
		"titleVisib",
		"salutationVisi",
		"nobiliTitVisib",
		"firstNameVisib",
		"middleNameVisi",
		"lastNameVisib",
		"emailAddrVisib",
		"mbilPhnNrVisi",
		"landlineNrVisi",
		"address1Visib",
		"address2Visib",
		"coVisibility",
		"zipCodeVisib",
		"cityVisibility",
		"stateVisib",
		"countryVisib",
		"companyNamVisi",
		"departmentVisi",
		"positionVisib",
		"birthDateVisib",
		"birthPlaceVisi",
		"birthCntryVisi",
		"nationltyVisib",
		"mailSalutVisib",
		"upnVisibility",
		"languageVisib",
		"attrAddt1Visi",
		"attrAddt2Visi",
		"adObjectGUIDVisib",
		"adObjectSidVisib",
	};

	/**
	 * The owning user id; validate rejects a profile without it.
	 */
	private Long userIdId;
	/**
	 * Capped at 100 characters by validate; getCommonName leaves it out.
	 */
	private String middleName;
	private String salutation;
	private String nobilityTitle;
	/**
	 * The contact verification flags are Boolean objects, so null means not yet set;
	 * setPublicAndVerfiedDefaultValues turns null into false.
	 */
	private Boolean emailAddressVerifd;
	private Boolean mobilPhoneNrVerifd;
	private String landlineNr;
	private Boolean landlineNrVerifd;
	private String address1;
	private String address2;
	private String co;
	/**
	 * Held as text and capped at 20 characters, so leading zeros and letters are kept as entered.
	 */
	private String zipCode;
	private String city;
	private String state;
	private String country;
	private String department;
	private String position;
	private Date birthDate;
	private String birthPlace;
	private String birthCountry;
	private String nationality;
	private String language;
	private String mailSalutation;
	/**
	 * ActiveDirectoryUserProfile.setUserPrincipalName writes its value here as well, when it holds
	 * an IdProfile.
	 */
	private String userPrincipalName;
	/**
	 * adObjectGUID and adObjectSid are plain strings without length checks, each with its own
	 * visibility value at the end of the attribute list.
	 */
	private String adObjectGUID;
	private String adObjectSid;
	/**
	 * Held as plain text; validate checks neither its length nor its format.
	 */
	private String iban;
	private String attrAddition1;
	private String attrAddition2;
	private Date bbsExportDate1;
	private Date bbsExportDate2;
	private Boolean identityVerified;
	private Long extLdapDirId;
	/**
	 * active and blocked are independent Boolean objects that setPublicAndVerfiedDefaultValues
	 * leaves alone, so they stay null until a caller sets them.
	 */
	private Boolean active;
	private Boolean blocked;
	/**
	 * Raw bytes; the accessors pass the array reference through, so edits to the returned array
	 * change the stored annotation.
	 */
	private byte[] annotation;
	/**
	 * Every visibility value is a Long; prfVisibility and identVisib do not pair with a single
	 * data field the way the others do, yet both are defaulted to VisibilityType.PUBLIC like the
	 * rest.
	 */
	private Long prfVisibility;
	private Long identVisib;
	private Long titleVisib;
	private Long salutationVisi;
	private Long nobiliTitVisib;
	private Long firstNameVisib;
	private Long middleNameVisi;
	private Long lastNameVisib;
	private Long emailAddrVisib;
	private Long mbilPhnNrVisi;
	private Long landlineNrVisi;
	private Long address1Visib;
	private Long address2Visib;
	private Long coVisibility;
	private Long zipCodeVisib;
	private Long cityVisibility;
	private Long stateVisib;
	private Long countryVisib;
	private Long companyNamVisi;
	private Long departmentVisi;
	private Long positionVisib;
	private Long birthDateVisib;
	private Long birthPlaceVisi;
	private Long birthCntryVisi;
	private Long nationltyVisib;
	private Long mailSalutVisib;
	private Long upnVisibility;
	private Long languageVisib;
	private Long attrAddt1Visi;
	private Long attrAddt2Visi;
	private Long adObjectGUIDVisib;
	private Long adObjectSidVisib;
	/**
	 * Not in attributeNames and untouched by validate and by the default setter; it is reachable
	 * only through its own accessors.
	 */
	private SecSignID secSignId;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array, so editing it would change the attribute list of every
		// IdProfile.
		return attributeNames;
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	/**
	 * Names the attributes that an update writes as NULL; other <code>null</code> attributes are left unchanged.
	 *
	 * @param attributeNames the attribute names
	 */
	public void setUpdateNullAttributes(String[] attributeNames) {
		// Stores the caller's array reference as given; later edits to that array show through
		// here.
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	/**
	 * Sets the visibility of every field that has none to public and every verification flag that is not set
	 * to not verified.
	 */
	public void setPublicAndVerfiedDefaultValues() {
		// Only null values are replaced, so values set earlier, including non-public visibilities,
		// survive and a second call changes nothing. Example: with emailAddrVisib already set to
		// another visibility and cityVisibility null, only cityVisibility becomes
		// VisibilityType.PUBLIC.
		Long pub = VisibilityType.PUBLIC;
		if (prfVisibility == null) prfVisibility = pub;
		if (identVisib == null) identVisib = pub;
		if (titleVisib == null) titleVisib = pub;
		if (salutationVisi == null) salutationVisi = pub;
		if (nobiliTitVisib == null) nobiliTitVisib = pub;
		if (firstNameVisib == null) firstNameVisib = pub;
		if (middleNameVisi == null) middleNameVisi = pub;
		if (lastNameVisib == null) lastNameVisib = pub;
		if (emailAddrVisib == null) emailAddrVisib = pub;
		if (mbilPhnNrVisi == null) mbilPhnNrVisi = pub;
		if (landlineNrVisi == null) landlineNrVisi = pub;
		if (address1Visib == null) address1Visib = pub;
		if (address2Visib == null) address2Visib = pub;
		if (coVisibility == null) coVisibility = pub;
		if (zipCodeVisib == null) zipCodeVisib = pub;
		if (cityVisibility == null) cityVisibility = pub;
		if (stateVisib == null) stateVisib = pub;
		if (countryVisib == null) countryVisib = pub;
		if (companyNamVisi == null) companyNamVisi = pub;
		if (departmentVisi == null) departmentVisi = pub;
		if (positionVisib == null) positionVisib = pub;
		if (birthDateVisib == null) birthDateVisib = pub;
		if (birthPlaceVisi == null) birthPlaceVisi = pub;
		if (birthCntryVisi == null) birthCntryVisi = pub;
		if (nationltyVisib == null) nationltyVisib = pub;
		if (mailSalutVisib == null) mailSalutVisib = pub;
		if (upnVisibility == null) upnVisibility = pub;
		if (languageVisib == null) languageVisib = pub;
		if (attrAddt1Visi == null) attrAddt1Visi = pub;
		if (attrAddt2Visi == null) attrAddt2Visi = pub;
		if (adObjectGUIDVisib == null) adObjectGUIDVisib = pub;
		if (adObjectSidVisib == null) adObjectSidVisib = pub;
		// The four verification flags default to false, never true, so a newly filled profile
		// counts as unverified until a caller sets a flag explicitly.
		if (emailAddressVerifd == null) emailAddressVerifd = Boolean.FALSE;
		if (mobilPhoneNrVerifd == null) mobilPhoneNrVerifd = Boolean.FALSE;
		if (landlineNrVerifd == null) landlineNrVerifd = Boolean.FALSE;
		if (identityVerified == null) identityVerified = Boolean.FALSE;
	}

	/**
	 * The mobile phone number; the attribute is spelled mobilPhoneNr here and mobilePhoneNr in ProfileData.
	 */
	public String getMobilPhoneNr() {
		// Reads the inherited mobilePhoneNr, so both names refer to one value and this class keeps
		// no separate field for it.
		return getMobilePhoneNr();
	}

	public void setMobilPhoneNr(String mobilPhoneNr) {
		// Writes through to the inherited setter, so setting either spelling replaces the same
		// value.
		setMobilePhoneNr(mobilPhoneNr);
	}

	@Override
	public void validate() throws MaxLengthException {
		// Base checks run first; then userIdId must be set and ten text values are capped: user
		// name, e-mail and company name at 255, first, middle and last name, title and city at
		// 100, mobile number at 50 and zip code at 20. Address lines, birth data, directory keys
		// and iban are not length-checked here.
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkMaxLength("userName", getUserName(), 255);
		checkMaxLength("firstName", getFirstName(), 100);
		checkMaxLength("lastName", getLastName(), 100);
		checkMaxLength("title", getTitle(), 100);
		checkMaxLength("emailAddress", getEmailAddress(), 255);
		checkMaxLength("mobilPhoneNr", getMobilPhoneNr(), 50);
		checkMaxLength("companyName", getCompanyName(), 255);
		checkMaxLength("middleName", getMiddleName(), 100);
		checkMaxLength("zipCode", getZipCode(), 20);
		checkMaxLength("city", getCity(), 100);
	}

	/**
	 * The common name: first and last name separated by a blank, leaving out the parts that are not set.
	 */
	public String getCommonName() {
		String firstName = getFirstName();
		String lastName = getLastName();
		// A missing part becomes an empty string before the blank is joined, and trim drops the
		// leftover blank: first name Ada with last name null gives "Ada " and then "Ada", while
		// both null give a single blank that trims to an empty string.
		String cn = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		// An empty result is returned as null rather than as an empty string, so callers must
		// handle null.
		return cn.isEmpty() ? null : cn;
	}

	@Override
	public String getFullName() {
		// Returns the common name, so middle name, title, salutation and nobility title never
		// appear in the full name.
		return getCommonName();
	}

	/**
	 * A primitive argument such as true or false picks this overload and always stores a non-null
	 * value, so it can never clear the flag; a Boolean argument, including null, picks the setter
	 * below.
	 */
	public void setEmailAddressVerifd(boolean verified) {
		this.emailAddressVerifd = verified;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getNobilityTitle() {
		return nobilityTitle;
	}

	public void setNobilityTitle(String nobilityTitle) {
		this.nobilityTitle = nobilityTitle;
	}

	public Boolean getEmailAddressVerifd() {
		return emailAddressVerifd;
	}

	/**
	 * Accepts null, which puts the flag back to unset so that setPublicAndVerfiedDefaultValues
	 * would make it false again.
	 */
	public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
		this.emailAddressVerifd = emailAddressVerifd;
	}

	public Boolean getMobilPhoneNrVerifd() {
		return mobilPhoneNrVerifd;
	}

	public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd) {
		this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
	}

	public String getLandlineNr() {
		return landlineNr;
	}

	public void setLandlineNr(String landlineNr) {
		this.landlineNr = landlineNr;
	}

	public Boolean getLandlineNrVerifd() {
		return landlineNrVerifd;
	}

	public void setLandlineNrVerifd(Boolean landlineNrVerifd) {
		this.landlineNrVerifd = landlineNrVerifd;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCo() {
		return co;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	/**
	 * Date is mutable and stored by reference, so a caller changing the Date after setting it
	 * changes the profile's birth date too.
	 */
	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getBirthCountry() {
		return birthCountry;
	}

	public void setBirthCountry(String birthCountry) {
		this.birthCountry = birthCountry;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getMailSalutation() {
		return mailSalutation;
	}

	public void setMailSalutation(String mailSalutation) {
		this.mailSalutation = mailSalutation;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	public String getAdObjectGUID() {
		return adObjectGUID;
	}

	public void setAdObjectGUID(String adObjectGUID) {
		this.adObjectGUID = adObjectGUID;
	}

	public String getAdObjectSid() {
		return adObjectSid;
	}

	public void setAdObjectSid(String adObjectSid) {
		this.adObjectSid = adObjectSid;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getAttrAddition1() {
		return attrAddition1;
	}

	public void setAttrAddition1(String attrAddition1) {
		this.attrAddition1 = attrAddition1;
	}

	public String getAttrAddition2() {
		return attrAddition2;
	}

	public void setAttrAddition2(String attrAddition2) {
		this.attrAddition2 = attrAddition2;
	}

	public Date getBbsExportDate1() {
		return bbsExportDate1;
	}

	public void setBbsExportDate1(Date bbsExportDate1) {
		this.bbsExportDate1 = bbsExportDate1;
	}

	public Date getBbsExportDate2() {
		return bbsExportDate2;
	}

	public void setBbsExportDate2(Date bbsExportDate2) {
		this.bbsExportDate2 = bbsExportDate2;
	}

	/**
	 * identityVerified is the fourth flag that setPublicAndVerfiedDefaultValues defaults to false.
	 */
	public Boolean getIdentityVerified() {
		return identityVerified;
	}

	public void setIdentityVerified(Boolean identityVerified) {
		this.identityVerified = identityVerified;
	}

	/**
	 * validate does not require this directory id, so a profile without one passes.
	 */
	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getAnnotation() {
		return annotation;
	}

	public void setAnnotation(byte[] annotation) {
		this.annotation = annotation;
	}

	/**
	 * Defaulted to VisibilityType.PUBLIC by setPublicAndVerfiedDefaultValues when still null, like
	 * each per-field visibility value.
	 */
	public Long getPrfVisibility() {
		return prfVisibility;
	}

	public void setPrfVisibility(Long prfVisibility) {
		this.prfVisibility = prfVisibility;
	}

	public Long getIdentVisib() {
		return identVisib;
	}

	public void setIdentVisib(Long identVisib) {
		this.identVisib = identVisib;
	}

	public Long getTitleVisib() {
		return titleVisib;
	}

	public void setTitleVisib(Long titleVisib) {
		this.titleVisib = titleVisib;
	}

	public Long getSalutationVisi() {
		return salutationVisi;
	}

	public void setSalutationVisi(Long salutationVisi) {
		this.salutationVisi = salutationVisi;
	}

	public Long getNobiliTitVisib() {
		return nobiliTitVisib;
	}

	public void setNobiliTitVisib(Long nobiliTitVisib) {
		this.nobiliTitVisib = nobiliTitVisib;
	}

	public Long getFirstNameVisib() {
		return firstNameVisib;
	}

	public void setFirstNameVisib(Long firstNameVisib) {
		this.firstNameVisib = firstNameVisib;
	}

	public Long getMiddleNameVisi() {
		return middleNameVisi;
	}

	public void setMiddleNameVisi(Long middleNameVisi) {
		this.middleNameVisi = middleNameVisi;
	}

	public Long getLastNameVisib() {
		return lastNameVisib;
	}

	public void setLastNameVisib(Long lastNameVisib) {
		this.lastNameVisib = lastNameVisib;
	}

	public Long getEmailAddrVisib() {
		return emailAddrVisib;
	}

	public void setEmailAddrVisib(Long emailAddrVisib) {
		this.emailAddrVisib = emailAddrVisib;
	}

	public Long getMbilPhnNrVisi() {
		return mbilPhnNrVisi;
	}

	public void setMbilPhnNrVisi(Long mbilPhnNrVisi) {
		this.mbilPhnNrVisi = mbilPhnNrVisi;
	}

	public Long getLandlineNrVisi() {
		return landlineNrVisi;
	}

	public void setLandlineNrVisi(Long landlineNrVisi) {
		this.landlineNrVisi = landlineNrVisi;
	}

	public Long getAddress1Visib() {
		return address1Visib;
	}

	public void setAddress1Visib(Long address1Visib) {
		this.address1Visib = address1Visib;
	}

	public Long getAddress2Visib() {
		return address2Visib;
	}

	public void setAddress2Visib(Long address2Visib) {
		this.address2Visib = address2Visib;
	}

	public Long getCoVisibility() {
		return coVisibility;
	}

	public void setCoVisibility(Long coVisibility) {
		this.coVisibility = coVisibility;
	}

	public Long getZipCodeVisib() {
		return zipCodeVisib;
	}

	public void setZipCodeVisib(Long zipCodeVisib) {
		this.zipCodeVisib = zipCodeVisib;
	}

	public Long getCityVisibility() {
		return cityVisibility;
	}

	public void setCityVisibility(Long cityVisibility) {
		this.cityVisibility = cityVisibility;
	}

	public Long getStateVisib() {
		return stateVisib;
	}

	public void setStateVisib(Long stateVisib) {
		this.stateVisib = stateVisib;
	}

	public Long getCountryVisib() {
		return countryVisib;
	}

	public void setCountryVisib(Long countryVisib) {
		this.countryVisib = countryVisib;
	}

	public Long getCompanyNamVisi() {
		return companyNamVisi;
	}

	public void setCompanyNamVisi(Long companyNamVisi) {
		this.companyNamVisi = companyNamVisi;
	}

	public Long getDepartmentVisi() {
		return departmentVisi;
	}

	public void setDepartmentVisi(Long departmentVisi) {
		this.departmentVisi = departmentVisi;
	}

	public Long getPositionVisib() {
		return positionVisib;
	}

	public void setPositionVisib(Long positionVisib) {
		this.positionVisib = positionVisib;
	}

	public Long getBirthDateVisib() {
		return birthDateVisib;
	}

	public void setBirthDateVisib(Long birthDateVisib) {
		this.birthDateVisib = birthDateVisib;
	}

	public Long getBirthPlaceVisi() {
		return birthPlaceVisi;
	}

	public void setBirthPlaceVisi(Long birthPlaceVisi) {
		this.birthPlaceVisi = birthPlaceVisi;
	}

	public Long getBirthCntryVisi() {
		return birthCntryVisi;
	}

	public void setBirthCntryVisi(Long birthCntryVisi) {
		this.birthCntryVisi = birthCntryVisi;
	}

	public Long getNationltyVisib() {
		return nationltyVisib;
	}

	public void setNationltyVisib(Long nationltyVisib) {
		this.nationltyVisib = nationltyVisib;
	}

	public Long getMailSalutVisib() {
		return mailSalutVisib;
	}

	public void setMailSalutVisib(Long mailSalutVisib) {
		this.mailSalutVisib = mailSalutVisib;
	}

	public Long getUpnVisibility() {
		return upnVisibility;
	}

	public void setUpnVisibility(Long upnVisibility) {
		this.upnVisibility = upnVisibility;
	}

	public Long getLanguageVisib() {
		return languageVisib;
	}

	public void setLanguageVisib(Long languageVisib) {
		this.languageVisib = languageVisib;
	}

	public Long getAttrAddt1Visi() {
		return attrAddt1Visi;
	}

	public void setAttrAddt1Visi(Long attrAddt1Visi) {
		this.attrAddt1Visi = attrAddt1Visi;
	}

	public Long getAttrAddt2Visi() {
		return attrAddt2Visi;
	}

	public void setAttrAddt2Visi(Long attrAddt2Visi) {
		this.attrAddt2Visi = attrAddt2Visi;
	}

	public Long getAdObjectGUIDVisib() {
		return adObjectGUIDVisib;
	}

	public void setAdObjectGUIDVisib(Long adObjectGUIDVisib) {
		this.adObjectGUIDVisib = adObjectGUIDVisib;
	}

	public Long getAdObjectSidVisib() {
		return adObjectSidVisib;
	}

	public void setAdObjectSidVisib(Long adObjectSidVisib) {
		this.adObjectSidVisib = adObjectSidVisib;
	}

	/**
	 * Not read or written by any other method in this class.
	 */
	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}
}
