/*
 * Holds one organisation's settings for the identity profile screen and the user detail sections:
 * a Long default visibility per profile attribute, Boolean flags for changing visibility and
 * value, Boolean flags for external filling, plus show flags and Integer positions for the
 * sections. Field names drive the behaviour. setAllFieldsToDefaults picks each instance field's
 * default from its name's prefix or suffix, and getIndexMap and copyIndexValues find the position
 * fields by the prefix "index" through reflection. defAttributes hands the inherited Entity code
 * the static name list, and validate adds an orgId check after the inherited checks, with orgId
 * also named as the key by getIdName.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * How an organisation shows and edits identity profile fields: per field the default visibility
 * (*VisibDef), whether users may change it (*VisibEdit) and whether an external directory fills it
 * (*FEx).
 */
public class IdProfileConf extends Entity {
	private static final long serialVersionUID = 20261217038L;

	/**
	 * Names the instance fields below in the same order as their declarations, and defAttributes
	 * returns it as is. The list is kept by hand: a new field stays out of defAttributes until its
	 * name is added here. The reflective defaults and position methods pick up a new field from
	 * its name alone, whether or not it is listed.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"modifiedBy",
		"dateChanged",
		"titleVisibDefault",
		"titleVisibEdit",
		"titleFEx",
		"salutVisibDefault",
		"salutationVisiEdit",
		"nobiliTitVisibDef",
		"nobiliTitVisibEdit",
		"firstNameVisibDef",
		"firstNameVisibEdit",
		"firstNameFEx",
		"middleNameVisiDef",
		"middleNameVisiEdit",
		"middleNameFEx",
		"lastNameVisibDef",
		"lastNameVisibEdit",
		"lastNameFEx",
		"emailAddrVisibDef",
		"emailAddrVisibEdit",
		"emailAddressFEx",
		"mbilPhnNrVisiDef",
		"mbilPhnNrVisiEdit",
		"mobilPhoneNrFEx",
		"landlineNrVisiDef",
		"landlineNrVisiEdit",
		"landlineNrFEx",
		"address1VisibDef",
		"address1VisibEdit",
		"address1FEx",
		"address2VisibDef",
		"address2VisibEdit",
		"coVisibDefault",
		"coVisibilityEdit",
		"coFEx",
		"zipCodeVisibDefaul",
		"zipCodeVisibEdit",
		"zipCodeFEx",
		"cityVisibDefault",
		"cityVisibilityEdit",
		"cityFEx",
		"stateVisibDefault",
		"stateVisibEdit",
		"stateFEx",
		"countryVisibDefaul",
		"countryVisibEdit",
		"countryFEx",
		"companyNamVisiDef",
		"companyNamVisiEdit",
		"companyNameFEx",
		"departmentVisiDef",
		"departmentVisiEdit",
		"departmentFEx",
		"positionVisibDef",
		"positionVisibEdit",
		"birthDateVisibDef",
		"birthDateVisibEdit",
		"birthPlaceVisiDef",
		"birthPlaceVisiEdit",
		"birthPlaceFEx",
		"birthCntryVisiDef",
		"birthCntryVisiEdit",
		"birthCountryFEx",
		"nationalityFEx",
		"languageVisibDef",
		"languageVisibEdit",
		"languageFEx",
		"mailSalutVisiDef",
		"mailSalutVisibEdit",
		"upnVisibDefault",
		"upnVisibilityEdit",
		"adGuidVisibDefault",
		"adGuidVisibEdit",
		"adGuidFEx",
		"adSidVisibDefault",
		"adSidVisibEdit",
		"adSidFEx",
		"attrAddt1VisiDef",
		"attrAddt1VisiEdit",
		"attrAddt2VisiDef",
		"attrAddt2VisiEdit",
		"titleEdit",
		"salutationEdit",
		"nobilityTitlEdit",
		"firstNameEdit",
		"middleNameEdit",
		"lastNameEdit",
		"emailAddressEdit",
		"mobilPhoneNrEdit",
		"landlineNrEdit",
		"address1Edit",
		"address2Edit",
		"coEdit",
		"zipCodeEdit",
		"cityEdit",
		"stateEdit",
		"countryEdit",
		"companyNameEdit",
		"departmentEdit",
		"positionEdit",
		"birthDateEdit",
		"birthPlaceEdit",
		"birthCountryEdit",
		"languageEdit",
		"mailSalutEdit",
		"upnEdit",
		"adGuidEdit",
		"adSidEdit",
		"attrAddition1Edit",
		"attrAddition2Edit",
		"prfVisibilityDef",
		"prfVisibilityEdit",
		"identVisibDefault",
		"identVisibEdit",
		"nationalityVisiDef",
		"nationltyVisibEdit",
		"showProfileData",
		"showPersonData",
		"showDevices",
		"showUserContgnt",
		"showRestoration",
		"showPassword",
		"showTOTPInDetails",
		"showFidoInDetails",
		"showSmartcard",
		"showTSPQuota",
		"showExtPersonData",
		"showExtendedData",
		"showRemSigAccnts",
		"showHistory",
		"showUserStatus",
		"showUserStatusBar",
		"showUserGroups",
		"showCertificates",
		"showSigImages",
		"showDltGracePerio",
		"hideElemsForAdmin",
		"indexUserStatusBar",
		"indexProfileData",
		"indexPersonData",
		"indexExtPersonData",
		"indexExtendedData",
		"indexUserGroups",
		"indexUserStatus",
		"indexDevices",
		"indexTotpInDetails",
		"indexFidoInDetails",
		"indexSmartcard",
		"indexPassword",
		"indexRestoration",
		"indexDltGracePerio",
		"indexUserContingent",
		"indexPaymentInf",
		"indexTspQuota",
		"indexRemSigAccnts",
		"indexCertificates",
		"indexSigImages",
		"indexHistory",
	};

	/**
	 * Key of this config: getIdName returns "orgId" and validate passes its value to checkNotNull.
	 * No name test in setAllFieldsToDefaults matches it, so resetting the defaults keeps the
	 * organisation.
	 */
	private Long orgId;
	/**
	 * Neither this nor dateChanged matches a test in setAllFieldsToDefaults, so both keep their
	 * values across a reset.
	 */
	private Long modifiedBy;
	private Date dateChanged;
	/**
	 * Long default visibility for the title. Each field of this kind has "Visi" in its name
	 * (VisibDefault, VisibDef, VisiDef, VisibDefaul, VisibilityDef) and no Edit suffix, which is
	 * how setAllFieldsToDefaults finds it and stores VisibilityType.PUBLIC. A rename that drops
	 * "Visi" leaves the field out of the defaults.
	 */
	private Long titleVisibDefault;
	/**
	 * Ends with Edit, so setAllFieldsToDefaults sets TRUE here. The Edit test runs before the
	 * "Visi" test, which keeps this Boolean from getting VisibilityType.PUBLIC even though its
	 * name also contains "Visi".
	 */
	private Boolean titleVisibEdit;
	/**
	 * Ends with FEx, the first test in setAllFieldsToDefaults, so a reset sets it to FALSE.
	 */
	private Boolean titleFEx;
	/**
	 * Names in one group do not share a stem (salutVisibDefault next to salutationVisiEdit); the
	 * defaults match only on "Visi" and "Edit", so both still get a value. Salutation, nobility
	 * title, address2, position, birth date, mail salutation, upn and the two attrAddt attributes
	 * have no FEx field, so a reset sets nothing to FALSE for them.
	 */
	private Long salutVisibDefault;
	private Boolean salutationVisiEdit;
	private Long nobiliTitVisibDef;
	private Boolean nobiliTitVisibEdit;
	private Long firstNameVisibDef;
	private Boolean firstNameVisibEdit;
	private Boolean firstNameFEx;
	private Long middleNameVisiDef;
	private Boolean middleNameVisiEdit;
	private Boolean middleNameFEx;
	private Long lastNameVisibDef;
	private Boolean lastNameVisibEdit;
	private Boolean lastNameFEx;
	private Long emailAddrVisibDef;
	private Boolean emailAddrVisibEdit;
	private Boolean emailAddressFEx;
	private Long mbilPhnNrVisiDef;
	private Boolean mbilPhnNrVisiEdit;
	private Boolean mobilPhoneNrFEx;
	private Long landlineNrVisiDef;
	private Boolean landlineNrVisiEdit;
	private Boolean landlineNrFEx;
	private Long address1VisibDef;
	private Boolean address1VisibEdit;
	private Boolean address1FEx;
	private Long address2VisibDef;
	private Boolean address2VisibEdit;
	private Long coVisibDefault;
	private Boolean coVisibilityEdit;
	private Boolean coFEx;
	/**
	 * The name here, its entry in attributeNames and getZipCodeVisibDefaul/setZipCodeVisibDefaul
	 * match exactly; a rename has to change all of them and must keep "Visi" for the reset to
	 * reach it.
	 */
	private Long zipCodeVisibDefaul;
	private Boolean zipCodeVisibEdit;
	private Boolean zipCodeFEx;
	private Long cityVisibDefault;
	private Boolean cityVisibilityEdit;
	private Boolean cityFEx;
	private Long stateVisibDefault;
	private Boolean stateVisibEdit;
	private Boolean stateFEx;
	private Long countryVisibDefaul;
	private Boolean countryVisibEdit;
	private Boolean countryFEx;
	private Long companyNamVisiDef;
	private Boolean companyNamVisiEdit;
	private Boolean companyNameFEx;
	private Long departmentVisiDef;
	private Boolean departmentVisiEdit;
	private Boolean departmentFEx;
	private Long positionVisibDef;
	private Boolean positionVisibEdit;
	private Long birthDateVisibDef;
	private Boolean birthDateVisibEdit;
	private Long birthPlaceVisiDef;
	private Boolean birthPlaceVisiEdit;
	private Boolean birthPlaceFEx;
	private Long birthCntryVisiDef;
	private Boolean birthCntryVisiEdit;
	private Boolean birthCountryFEx;
	/**
	 * The nationality FEx flag sits among the birth fields, while nationalityVisiDef and
	 * nationltyVisibEdit are declared further down beside the profile and identity settings. The
	 * reflective defaults depend only on a field's name, not on where it is declared.
	 */
	private Boolean nationalityFEx;
	private Long languageVisibDef;
	private Boolean languageVisibEdit;
	private Boolean languageFEx;
	private Long mailSalutVisiDef;
	private Boolean mailSalutVisibEdit;
	private Long upnVisibDefault;
	private Boolean upnVisibilityEdit;
	private Long adGuidVisibDefault;
	private Boolean adGuidVisibEdit;
	private Boolean adGuidFEx;
	private Long adSidVisibDefault;
	private Boolean adSidVisibEdit;
	private Boolean adSidFEx;
	private Long attrAddt1VisiDef;
	private Boolean attrAddt1VisiEdit;
	private Long attrAddt2VisiDef;
	private Boolean attrAddt2VisiEdit;
	/**
	 * From here to attrAddition2Edit each Boolean ends with Edit and has no "Visi" in its name.
	 * Each is a field of its own, apart from the matching VisibEdit flag above, and
	 * setAllFieldsToDefaults sets all of them to TRUE.
	 */
	private Boolean titleEdit;
	private Boolean salutationEdit;
	private Boolean nobilityTitlEdit;
	private Boolean firstNameEdit;
	private Boolean middleNameEdit;
	private Boolean lastNameEdit;
	private Boolean emailAddressEdit;
	private Boolean mobilPhoneNrEdit;
	private Boolean landlineNrEdit;
	private Boolean address1Edit;
	private Boolean address2Edit;
	private Boolean coEdit;
	private Boolean zipCodeEdit;
	private Boolean cityEdit;
	private Boolean stateEdit;
	private Boolean countryEdit;
	private Boolean companyNameEdit;
	private Boolean departmentEdit;
	private Boolean positionEdit;
	private Boolean birthDateEdit;
	private Boolean birthPlaceEdit;
	private Boolean birthCountryEdit;
	private Boolean languageEdit;
	private Boolean mailSalutEdit;
	private Boolean upnEdit;
	private Boolean adGuidEdit;
	private Boolean adSidEdit;
	private Boolean attrAddition1Edit;
	private Boolean attrAddition2Edit;
	/**
	 * This pair and the ident and nationality pairs after it follow the same Visi and Edit naming,
	 * so a reset gives the Long fields VisibilityType.PUBLIC and the Boolean fields TRUE, like the
	 * per-attribute fields.
	 */
	private Long prfVisibilityDef;
	private Boolean prfVisibilityEdit;
	private Long identVisibDefault;
	private Boolean identVisibEdit;
	private Long nationalityVisiDef;
	private Boolean nationltyVisibEdit;
	/**
	 * Every show flag starts with "show" and none ends with FEx, so setAllFieldsToDefaults sets
	 * each to TRUE. Their names do not always match the index field of the same section
	 * (showUserContgnt against indexUserContingent, showTSPQuota against indexTspQuota), so code
	 * pairing them cannot derive one name from the other.
	 */
	private Boolean showProfileData;
	private Boolean showPersonData;
	private Boolean showDevices;
	private Boolean showUserContgnt;
	private Boolean showRestoration;
	private Boolean showPassword;
	private Boolean showTOTPInDetails;
	private Boolean showFidoInDetails;
	private Boolean showSmartcard;
	private Boolean showTSPQuota;
	private Boolean showExtPersonData;
	private Boolean showExtendedData;
	private Boolean showRemSigAccnts;
	private Boolean showHistory;
	private Boolean showUserStatus;
	private Boolean showUserStatusBar;
	private Boolean showUserGroups;
	private Boolean showCertificates;
	private Boolean showSigImages;
	private Boolean showDltGracePerio;
	/**
	 * Matches no test in setAllFieldsToDefaults (no FEx or Edit suffix, no show or index prefix,
	 * no "Visi"), so a reset leaves it as it was.
	 */
	private Boolean hideElemsForAdmin;
	/**
	 * The 21 Integer position fields, all found by the "index" prefix: indexFields lists them,
	 * getIndexMap keys them by the rest of the name, and setAllFieldsToDefaults numbers them 0 to
	 * 20. A new field with this prefix joins all three and must be an Integer, or getIndexMap's
	 * cast and the reset's set fail on it.
	 */
	private Integer indexUserStatusBar;
	private Integer indexProfileData;
	private Integer indexPersonData;
	private Integer indexExtPersonData;
	private Integer indexExtendedData;
	private Integer indexUserGroups;
	private Integer indexUserStatus;
	private Integer indexDevices;
	private Integer indexTotpInDetails;
	private Integer indexFidoInDetails;
	private Integer indexSmartcard;
	private Integer indexPassword;
	private Integer indexRestoration;
	private Integer indexDltGracePerio;
	private Integer indexUserContingent;
	private Integer indexPaymentInf;
	private Integer indexTspQuota;
	private Integer indexRemSigAccnts;
	private Integer indexCertificates;
	private Integer indexSigImages;
	private Integer indexHistory;

	/**
	 * attributeNames is shared by every instance and returned without a copy, so callers must
	 * treat the array as read-only.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Runs the inherited checks first, which may throw MaxLengthException; only when they pass
	 * does orgId reach checkNotNull, the one check this class adds.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	/**
	 * Sets every field to its default: visible to the public, editable by the user, not filled from an external
	 * directory.
	 */
	public void setAllFieldsToDefaults() {
		// Next position to hand out. It rises only when an index field is met, so the index fields
		// get 0, 1, 2 and on in the order getDeclaredFields returns them, and fields in between
		// use up no numbers. With 21 index fields the values run from 0 to 20, each used once.
		int position = 0;
		// getDeclaredFields covers only fields declared in this class, so fields inherited from
		// Entity are not touched.
		for (java.lang.reflect.Field f : IdProfileConf.class.getDeclaredFields()) {
			// Static fields (serialVersionUID, attributeNames) hold class-wide data rather than
			// per-config settings, so they are skipped before any name test.
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			// The name is the only input to the choice below. The field's type is not checked, so
			// each pattern must match only fields of the type its value fits.
			String n = f.getName();
			try {
				// The order of tests is part of the rule: FEx, then Edit or show, then index, then
				// "Visi", and only the first match applies. For example titleVisibEdit contains
				// "Visi" but ends with Edit, so it gets TRUE, while titleVisibDefault reaches the
				// last test and gets VisibilityType.PUBLIC.
				if (n.endsWith("FEx")) {
					f.set(this, Boolean.FALSE);
				} else if (n.endsWith("Edit") || n.startsWith("show")) {
					f.set(this, Boolean.TRUE);
				} else if (n.startsWith("index")) {
					// position++ stores the current count and then raises it; the int is boxed to
					// an Integer to match the field type.
					f.set(this, position++);
				} else if (n.contains("Visi")) {
					// Of the fields still left after the earlier tests, only the
					// default-visibility fields contain "Visi". A field matching no test, such as
					// orgId, modifiedBy or hideElemsForAdmin, keeps its value.
					f.set(this, VisibilityType.PUBLIC);
				}
			} catch (IllegalAccessException e) {
				// IllegalAccessException is checked, so it is wrapped in the unchecked
				// IllegalStateException. The loop stops at the first failure, and fields already
				// processed stay changed.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Position of each user details section, keyed by the name of its index field without the prefix, in lower
	 * case (indexProfileData gives "profiledata"). Unset positions are left out.
	 */
	public java.util.Map<String, Integer> getIndexMap() {
		// A new HashMap on each call, so its iteration order says nothing about section order; the
		// order comes from the values.
		java.util.Map<String, Integer> map = new java.util.HashMap<>();
		for (java.lang.reflect.Field f : indexFields()) {
			try {
				// A null position is skipped rather than stored, so only sections with a set
				// position appear as keys. The field is read a second time for the put.
				if (f.get(this) != null) {
					// substring(5) removes the five characters of "index": indexTotpInDetails
					// becomes "TotpInDetails" and then "totpindetails". No two index names differ
					// only in letter case, so no key overwrites another; the cast holds because
					// every index field is declared Integer.
					map.put(f.getName().substring(5).toLowerCase(), (Integer) f.get(this));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Empty when no index field holds a value.
		return map;
	}

	/**
	 * Copies each of the 21 index positions from other into this object, nulls included, so a
	 * position unset in other becomes unset here too; no other field changes. other must not be
	 * null, since Field.get on an instance field throws NullPointerException for a null target.
	 */
	public void copyIndexValues(IdProfileConf other) {
		for (java.lang.reflect.Field f : indexFields()) {
			try {
				// The same Field object serves for reading and writing, which works because other
				// is also an IdProfileConf.
				f.set(this, f.get(other));
			} catch (IllegalAccessException e) {
				// As in setAllFieldsToDefaults, a failure part way through leaves the positions
				// copied so far in place.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Finds the position fields by name prefix through reflection on every call and returns them
	 * in a new list each time.
	 */
	private static java.util.List<java.lang.reflect.Field> indexFields() {
		return java.util.Arrays.stream(IdProfileConf.class.getDeclaredFields())
			.filter(f -> f.getName().startsWith("index")).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * Read by validate for the orgId check; its field is the one getIdName names.
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Picks the organisation this config belongs to; the value is not checked until validate runs.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	/**
	 * Nothing in this class fills modifiedBy or dateChanged by itself, not even
	 * setAllFieldsToDefaults; both hold what the caller set.
	 */
	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	/**
	 * Returns the boxed Long, which may be null; unboxing a null one to long throws
	 * NullPointerException.
	 */
	public Long getTitleVisibDefault() {
		return titleVisibDefault;
	}

	/**
	 * Takes any Long, null included; no range check happens here.
	 */
	public void setTitleVisibDefault(Long titleVisibDefault) {
		this.titleVisibDefault = titleVisibDefault;
	}

	/**
	 * Boolean that may be null; Boolean.TRUE.equals(...) tests it without unboxing.
	 */
	public Boolean getTitleVisibEdit() {
		return titleVisibEdit;
	}

	public void setTitleVisibEdit(Boolean titleVisibEdit) {
		this.titleVisibEdit = titleVisibEdit;
	}

	/**
	 * Holds FALSE after setAllFieldsToDefaults, the only value the reset gives any FEx flag.
	 */
	public Boolean getTitleFEx() {
		return titleFEx;
	}

	public void setTitleFEx(Boolean titleFEx) {
		this.titleFEx = titleFEx;
	}

	public Long getSalutVisibDefault() {
		return salutVisibDefault;
	}

	public void setSalutVisibDefault(Long salutVisibDefault) {
		this.salutVisibDefault = salutVisibDefault;
	}

	public Boolean getSalutationVisiEdit() {
		return salutationVisiEdit;
	}

	public void setSalutationVisiEdit(Boolean salutationVisiEdit) {
		this.salutationVisiEdit = salutationVisiEdit;
	}

	public Long getNobiliTitVisibDef() {
		return nobiliTitVisibDef;
	}

	public void setNobiliTitVisibDef(Long nobiliTitVisibDef) {
		this.nobiliTitVisibDef = nobiliTitVisibDef;
	}

	public Boolean getNobiliTitVisibEdit() {
		return nobiliTitVisibEdit;
	}

	public void setNobiliTitVisibEdit(Boolean nobiliTitVisibEdit) {
		this.nobiliTitVisibEdit = nobiliTitVisibEdit;
	}

	public Long getFirstNameVisibDef() {
		return firstNameVisibDef;
	}

	public void setFirstNameVisibDef(Long firstNameVisibDef) {
		this.firstNameVisibDef = firstNameVisibDef;
	}

	public Boolean getFirstNameVisibEdit() {
		return firstNameVisibEdit;
	}

	public void setFirstNameVisibEdit(Boolean firstNameVisibEdit) {
		this.firstNameVisibEdit = firstNameVisibEdit;
	}

	public Boolean getFirstNameFEx() {
		return firstNameFEx;
	}

	public void setFirstNameFEx(Boolean firstNameFEx) {
		this.firstNameFEx = firstNameFEx;
	}

	public Long getMiddleNameVisiDef() {
		return middleNameVisiDef;
	}

	public void setMiddleNameVisiDef(Long middleNameVisiDef) {
		this.middleNameVisiDef = middleNameVisiDef;
	}

	public Boolean getMiddleNameVisiEdit() {
		return middleNameVisiEdit;
	}

	public void setMiddleNameVisiEdit(Boolean middleNameVisiEdit) {
		this.middleNameVisiEdit = middleNameVisiEdit;
	}

	public Boolean getMiddleNameFEx() {
		return middleNameFEx;
	}

	public void setMiddleNameFEx(Boolean middleNameFEx) {
		this.middleNameFEx = middleNameFEx;
	}

	public Long getLastNameVisibDef() {
		return lastNameVisibDef;
	}

	public void setLastNameVisibDef(Long lastNameVisibDef) {
		this.lastNameVisibDef = lastNameVisibDef;
	}

	public Boolean getLastNameVisibEdit() {
		return lastNameVisibEdit;
	}

	public void setLastNameVisibEdit(Boolean lastNameVisibEdit) {
		this.lastNameVisibEdit = lastNameVisibEdit;
	}

	public Boolean getLastNameFEx() {
		return lastNameFEx;
	}

	public void setLastNameFEx(Boolean lastNameFEx) {
		this.lastNameFEx = lastNameFEx;
	}

	public Long getEmailAddrVisibDef() {
		return emailAddrVisibDef;
	}

	public void setEmailAddrVisibDef(Long emailAddrVisibDef) {
		this.emailAddrVisibDef = emailAddrVisibDef;
	}

	public Boolean getEmailAddrVisibEdit() {
		return emailAddrVisibEdit;
	}

	public void setEmailAddrVisibEdit(Boolean emailAddrVisibEdit) {
		this.emailAddrVisibEdit = emailAddrVisibEdit;
	}

	public Boolean getEmailAddressFEx() {
		return emailAddressFEx;
	}

	public void setEmailAddressFEx(Boolean emailAddressFEx) {
		this.emailAddressFEx = emailAddressFEx;
	}

	public Long getMbilPhnNrVisiDef() {
		return mbilPhnNrVisiDef;
	}

	public void setMbilPhnNrVisiDef(Long mbilPhnNrVisiDef) {
		this.mbilPhnNrVisiDef = mbilPhnNrVisiDef;
	}

	public Boolean getMbilPhnNrVisiEdit() {
		return mbilPhnNrVisiEdit;
	}

	public void setMbilPhnNrVisiEdit(Boolean mbilPhnNrVisiEdit) {
		this.mbilPhnNrVisiEdit = mbilPhnNrVisiEdit;
	}

	public Boolean getMobilPhoneNrFEx() {
		return mobilPhoneNrFEx;
	}

	public void setMobilPhoneNrFEx(Boolean mobilPhoneNrFEx) {
		this.mobilPhoneNrFEx = mobilPhoneNrFEx;
	}

	public Long getLandlineNrVisiDef() {
		return landlineNrVisiDef;
	}

	public void setLandlineNrVisiDef(Long landlineNrVisiDef) {
		this.landlineNrVisiDef = landlineNrVisiDef;
	}

	public Boolean getLandlineNrVisiEdit() {
		return landlineNrVisiEdit;
	}

	public void setLandlineNrVisiEdit(Boolean landlineNrVisiEdit) {
		this.landlineNrVisiEdit = landlineNrVisiEdit;
	}

	public Boolean getLandlineNrFEx() {
		return landlineNrFEx;
	}

	public void setLandlineNrFEx(Boolean landlineNrFEx) {
		this.landlineNrFEx = landlineNrFEx;
	}

	public Long getAddress1VisibDef() {
		return address1VisibDef;
	}

	public void setAddress1VisibDef(Long address1VisibDef) {
		this.address1VisibDef = address1VisibDef;
	}

	public Boolean getAddress1VisibEdit() {
		return address1VisibEdit;
	}

	public void setAddress1VisibEdit(Boolean address1VisibEdit) {
		this.address1VisibEdit = address1VisibEdit;
	}

	public Boolean getAddress1FEx() {
		return address1FEx;
	}

	public void setAddress1FEx(Boolean address1FEx) {
		this.address1FEx = address1FEx;
	}

	public Long getAddress2VisibDef() {
		return address2VisibDef;
	}

	public void setAddress2VisibDef(Long address2VisibDef) {
		this.address2VisibDef = address2VisibDef;
	}

	public Boolean getAddress2VisibEdit() {
		return address2VisibEdit;
	}

	public void setAddress2VisibEdit(Boolean address2VisibEdit) {
		this.address2VisibEdit = address2VisibEdit;
	}

	public Long getCoVisibDefault() {
		return coVisibDefault;
	}

	public void setCoVisibDefault(Long coVisibDefault) {
		this.coVisibDefault = coVisibDefault;
	}

	public Boolean getCoVisibilityEdit() {
		return coVisibilityEdit;
	}

	public void setCoVisibilityEdit(Boolean coVisibilityEdit) {
		this.coVisibilityEdit = coVisibilityEdit;
	}

	public Boolean getCoFEx() {
		return coFEx;
	}

	public void setCoFEx(Boolean coFEx) {
		this.coFEx = coFEx;
	}

	public Long getZipCodeVisibDefaul() {
		return zipCodeVisibDefaul;
	}

	public void setZipCodeVisibDefaul(Long zipCodeVisibDefaul) {
		this.zipCodeVisibDefaul = zipCodeVisibDefaul;
	}

	public Boolean getZipCodeVisibEdit() {
		return zipCodeVisibEdit;
	}

	public void setZipCodeVisibEdit(Boolean zipCodeVisibEdit) {
		this.zipCodeVisibEdit = zipCodeVisibEdit;
	}

	public Boolean getZipCodeFEx() {
		return zipCodeFEx;
	}

	public void setZipCodeFEx(Boolean zipCodeFEx) {
		this.zipCodeFEx = zipCodeFEx;
	}

	public Long getCityVisibDefault() {
		return cityVisibDefault;
	}

	public void setCityVisibDefault(Long cityVisibDefault) {
		this.cityVisibDefault = cityVisibDefault;
	}

	public Boolean getCityVisibilityEdit() {
		return cityVisibilityEdit;
	}

	public void setCityVisibilityEdit(Boolean cityVisibilityEdit) {
		this.cityVisibilityEdit = cityVisibilityEdit;
	}

	public Boolean getCityFEx() {
		return cityFEx;
	}

	public void setCityFEx(Boolean cityFEx) {
		this.cityFEx = cityFEx;
	}

	public Long getStateVisibDefault() {
		return stateVisibDefault;
	}

	public void setStateVisibDefault(Long stateVisibDefault) {
		this.stateVisibDefault = stateVisibDefault;
	}

	public Boolean getStateVisibEdit() {
		return stateVisibEdit;
	}

	public void setStateVisibEdit(Boolean stateVisibEdit) {
		this.stateVisibEdit = stateVisibEdit;
	}

	public Boolean getStateFEx() {
		return stateFEx;
	}

	public void setStateFEx(Boolean stateFEx) {
		this.stateFEx = stateFEx;
	}

	public Long getCountryVisibDefaul() {
		return countryVisibDefaul;
	}

	public void setCountryVisibDefaul(Long countryVisibDefaul) {
		this.countryVisibDefaul = countryVisibDefaul;
	}

	public Boolean getCountryVisibEdit() {
		return countryVisibEdit;
	}

	public void setCountryVisibEdit(Boolean countryVisibEdit) {
		this.countryVisibEdit = countryVisibEdit;
	}

	public Boolean getCountryFEx() {
		return countryFEx;
	}

	public void setCountryFEx(Boolean countryFEx) {
		this.countryFEx = countryFEx;
	}

	public Long getCompanyNamVisiDef() {
		return companyNamVisiDef;
	}

	public void setCompanyNamVisiDef(Long companyNamVisiDef) {
		this.companyNamVisiDef = companyNamVisiDef;
	}

	public Boolean getCompanyNamVisiEdit() {
		return companyNamVisiEdit;
	}

	public void setCompanyNamVisiEdit(Boolean companyNamVisiEdit) {
		this.companyNamVisiEdit = companyNamVisiEdit;
	}

	public Boolean getCompanyNameFEx() {
		return companyNameFEx;
	}

	public void setCompanyNameFEx(Boolean companyNameFEx) {
		this.companyNameFEx = companyNameFEx;
	}

	public Long getDepartmentVisiDef() {
		return departmentVisiDef;
	}

	public void setDepartmentVisiDef(Long departmentVisiDef) {
		this.departmentVisiDef = departmentVisiDef;
	}

	public Boolean getDepartmentVisiEdit() {
		return departmentVisiEdit;
	}

	public void setDepartmentVisiEdit(Boolean departmentVisiEdit) {
		this.departmentVisiEdit = departmentVisiEdit;
	}

	public Boolean getDepartmentFEx() {
		return departmentFEx;
	}

	public void setDepartmentFEx(Boolean departmentFEx) {
		this.departmentFEx = departmentFEx;
	}

	public Long getPositionVisibDef() {
		return positionVisibDef;
	}

	public void setPositionVisibDef(Long positionVisibDef) {
		this.positionVisibDef = positionVisibDef;
	}

	public Boolean getPositionVisibEdit() {
		return positionVisibEdit;
	}

	public void setPositionVisibEdit(Boolean positionVisibEdit) {
		this.positionVisibEdit = positionVisibEdit;
	}

	public Long getBirthDateVisibDef() {
		return birthDateVisibDef;
	}

	public void setBirthDateVisibDef(Long birthDateVisibDef) {
		this.birthDateVisibDef = birthDateVisibDef;
	}

	public Boolean getBirthDateVisibEdit() {
		return birthDateVisibEdit;
	}

	public void setBirthDateVisibEdit(Boolean birthDateVisibEdit) {
		this.birthDateVisibEdit = birthDateVisibEdit;
	}

	public Long getBirthPlaceVisiDef() {
		return birthPlaceVisiDef;
	}

	public void setBirthPlaceVisiDef(Long birthPlaceVisiDef) {
		this.birthPlaceVisiDef = birthPlaceVisiDef;
	}

	public Boolean getBirthPlaceVisiEdit() {
		return birthPlaceVisiEdit;
	}

	public void setBirthPlaceVisiEdit(Boolean birthPlaceVisiEdit) {
		this.birthPlaceVisiEdit = birthPlaceVisiEdit;
	}

	public Boolean getBirthPlaceFEx() {
		return birthPlaceFEx;
	}

	public void setBirthPlaceFEx(Boolean birthPlaceFEx) {
		this.birthPlaceFEx = birthPlaceFEx;
	}

	public Long getBirthCntryVisiDef() {
		return birthCntryVisiDef;
	}

	public void setBirthCntryVisiDef(Long birthCntryVisiDef) {
		this.birthCntryVisiDef = birthCntryVisiDef;
	}

	public Boolean getBirthCntryVisiEdit() {
		return birthCntryVisiEdit;
	}

	public void setBirthCntryVisiEdit(Boolean birthCntryVisiEdit) {
		this.birthCntryVisiEdit = birthCntryVisiEdit;
	}

	public Boolean getBirthCountryFEx() {
		return birthCountryFEx;
	}

	public void setBirthCountryFEx(Boolean birthCountryFEx) {
		this.birthCountryFEx = birthCountryFEx;
	}

	public Boolean getNationalityFEx() {
		return nationalityFEx;
	}

	public void setNationalityFEx(Boolean nationalityFEx) {
		this.nationalityFEx = nationalityFEx;
	}

	public Long getLanguageVisibDef() {
		return languageVisibDef;
	}

	public void setLanguageVisibDef(Long languageVisibDef) {
		this.languageVisibDef = languageVisibDef;
	}

	public Boolean getLanguageVisibEdit() {
		return languageVisibEdit;
	}

	public void setLanguageVisibEdit(Boolean languageVisibEdit) {
		this.languageVisibEdit = languageVisibEdit;
	}

	public Boolean getLanguageFEx() {
		return languageFEx;
	}

	public void setLanguageFEx(Boolean languageFEx) {
		this.languageFEx = languageFEx;
	}

	public Long getMailSalutVisiDef() {
		return mailSalutVisiDef;
	}

	public void setMailSalutVisiDef(Long mailSalutVisiDef) {
		this.mailSalutVisiDef = mailSalutVisiDef;
	}

	public Boolean getMailSalutVisibEdit() {
		return mailSalutVisibEdit;
	}

	public void setMailSalutVisibEdit(Boolean mailSalutVisibEdit) {
		this.mailSalutVisibEdit = mailSalutVisibEdit;
	}

	public Long getUpnVisibDefault() {
		return upnVisibDefault;
	}

	public void setUpnVisibDefault(Long upnVisibDefault) {
		this.upnVisibDefault = upnVisibDefault;
	}

	public Boolean getUpnVisibilityEdit() {
		return upnVisibilityEdit;
	}

	public void setUpnVisibilityEdit(Boolean upnVisibilityEdit) {
		this.upnVisibilityEdit = upnVisibilityEdit;
	}

	public Long getAdGuidVisibDefault() {
		return adGuidVisibDefault;
	}

	public void setAdGuidVisibDefault(Long adGuidVisibDefault) {
		this.adGuidVisibDefault = adGuidVisibDefault;
	}

	public Boolean getAdGuidVisibEdit() {
		return adGuidVisibEdit;
	}

	public void setAdGuidVisibEdit(Boolean adGuidVisibEdit) {
		this.adGuidVisibEdit = adGuidVisibEdit;
	}

	public Boolean getAdGuidFEx() {
		return adGuidFEx;
	}

	public void setAdGuidFEx(Boolean adGuidFEx) {
		this.adGuidFEx = adGuidFEx;
	}

	public Long getAdSidVisibDefault() {
		return adSidVisibDefault;
	}

	public void setAdSidVisibDefault(Long adSidVisibDefault) {
		this.adSidVisibDefault = adSidVisibDefault;
	}

	public Boolean getAdSidVisibEdit() {
		return adSidVisibEdit;
	}

	public void setAdSidVisibEdit(Boolean adSidVisibEdit) {
		this.adSidVisibEdit = adSidVisibEdit;
	}

	public Boolean getAdSidFEx() {
		return adSidFEx;
	}

	public void setAdSidFEx(Boolean adSidFEx) {
		this.adSidFEx = adSidFEx;
	}

	public Long getAttrAddt1VisiDef() {
		return attrAddt1VisiDef;
	}

	public void setAttrAddt1VisiDef(Long attrAddt1VisiDef) {
		this.attrAddt1VisiDef = attrAddt1VisiDef;
	}

	public Boolean getAttrAddt1VisiEdit() {
		return attrAddt1VisiEdit;
	}

	public void setAttrAddt1VisiEdit(Boolean attrAddt1VisiEdit) {
		this.attrAddt1VisiEdit = attrAddt1VisiEdit;
	}

	public Long getAttrAddt2VisiDef() {
		return attrAddt2VisiDef;
	}

	public void setAttrAddt2VisiDef(Long attrAddt2VisiDef) {
		this.attrAddt2VisiDef = attrAddt2VisiDef;
	}

	public Boolean getAttrAddt2VisiEdit() {
		return attrAddt2VisiEdit;
	}

	public void setAttrAddt2VisiEdit(Boolean attrAddt2VisiEdit) {
		this.attrAddt2VisiEdit = attrAddt2VisiEdit;
	}

	/**
	 * Reads titleEdit, a separate field from the one getTitleVisibEdit reads; a reset sets both to
	 * TRUE.
	 */
	public Boolean getTitleEdit() {
		return titleEdit;
	}

	public void setTitleEdit(Boolean titleEdit) {
		this.titleEdit = titleEdit;
	}

	public Boolean getSalutationEdit() {
		return salutationEdit;
	}

	public void setSalutationEdit(Boolean salutationEdit) {
		this.salutationEdit = salutationEdit;
	}

	public Boolean getNobilityTitlEdit() {
		return nobilityTitlEdit;
	}

	public void setNobilityTitlEdit(Boolean nobilityTitlEdit) {
		this.nobilityTitlEdit = nobilityTitlEdit;
	}

	public Boolean getFirstNameEdit() {
		return firstNameEdit;
	}

	public void setFirstNameEdit(Boolean firstNameEdit) {
		this.firstNameEdit = firstNameEdit;
	}

	public Boolean getMiddleNameEdit() {
		return middleNameEdit;
	}

	public void setMiddleNameEdit(Boolean middleNameEdit) {
		this.middleNameEdit = middleNameEdit;
	}

	public Boolean getLastNameEdit() {
		return lastNameEdit;
	}

	public void setLastNameEdit(Boolean lastNameEdit) {
		this.lastNameEdit = lastNameEdit;
	}

	public Boolean getEmailAddressEdit() {
		return emailAddressEdit;
	}

	public void setEmailAddressEdit(Boolean emailAddressEdit) {
		this.emailAddressEdit = emailAddressEdit;
	}

	public Boolean getMobilPhoneNrEdit() {
		return mobilPhoneNrEdit;
	}

	public void setMobilPhoneNrEdit(Boolean mobilPhoneNrEdit) {
		this.mobilPhoneNrEdit = mobilPhoneNrEdit;
	}

	public Boolean getLandlineNrEdit() {
		return landlineNrEdit;
	}

	public void setLandlineNrEdit(Boolean landlineNrEdit) {
		this.landlineNrEdit = landlineNrEdit;
	}

	public Boolean getAddress1Edit() {
		return address1Edit;
	}

	public void setAddress1Edit(Boolean address1Edit) {
		this.address1Edit = address1Edit;
	}

	public Boolean getAddress2Edit() {
		return address2Edit;
	}

	public void setAddress2Edit(Boolean address2Edit) {
		this.address2Edit = address2Edit;
	}

	public Boolean getCoEdit() {
		return coEdit;
	}

	public void setCoEdit(Boolean coEdit) {
		this.coEdit = coEdit;
	}

	public Boolean getZipCodeEdit() {
		return zipCodeEdit;
	}

	public void setZipCodeEdit(Boolean zipCodeEdit) {
		this.zipCodeEdit = zipCodeEdit;
	}

	public Boolean getCityEdit() {
		return cityEdit;
	}

	public void setCityEdit(Boolean cityEdit) {
		this.cityEdit = cityEdit;
	}

	public Boolean getStateEdit() {
		return stateEdit;
	}

	public void setStateEdit(Boolean stateEdit) {
		this.stateEdit = stateEdit;
	}

	public Boolean getCountryEdit() {
		return countryEdit;
	}

	public void setCountryEdit(Boolean countryEdit) {
		this.countryEdit = countryEdit;
	}

	public Boolean getCompanyNameEdit() {
		return companyNameEdit;
	}

	public void setCompanyNameEdit(Boolean companyNameEdit) {
		this.companyNameEdit = companyNameEdit;
	}

	public Boolean getDepartmentEdit() {
		return departmentEdit;
	}

	public void setDepartmentEdit(Boolean departmentEdit) {
		this.departmentEdit = departmentEdit;
	}

	public Boolean getPositionEdit() {
		return positionEdit;
	}

	public void setPositionEdit(Boolean positionEdit) {
		this.positionEdit = positionEdit;
	}

	public Boolean getBirthDateEdit() {
		return birthDateEdit;
	}

	public void setBirthDateEdit(Boolean birthDateEdit) {
		this.birthDateEdit = birthDateEdit;
	}

	public Boolean getBirthPlaceEdit() {
		return birthPlaceEdit;
	}

	public void setBirthPlaceEdit(Boolean birthPlaceEdit) {
		this.birthPlaceEdit = birthPlaceEdit;
	}

	public Boolean getBirthCountryEdit() {
		return birthCountryEdit;
	}

	public void setBirthCountryEdit(Boolean birthCountryEdit) {
		this.birthCountryEdit = birthCountryEdit;
	}

	public Boolean getLanguageEdit() {
		return languageEdit;
	}

	public void setLanguageEdit(Boolean languageEdit) {
		this.languageEdit = languageEdit;
	}

	public Boolean getMailSalutEdit() {
		return mailSalutEdit;
	}

	public void setMailSalutEdit(Boolean mailSalutEdit) {
		this.mailSalutEdit = mailSalutEdit;
	}

	public Boolean getUpnEdit() {
		return upnEdit;
	}

	public void setUpnEdit(Boolean upnEdit) {
		this.upnEdit = upnEdit;
	}

	public Boolean getAdGuidEdit() {
		return adGuidEdit;
	}

	public void setAdGuidEdit(Boolean adGuidEdit) {
		this.adGuidEdit = adGuidEdit;
	}

	public Boolean getAdSidEdit() {
		return adSidEdit;
	}

	public void setAdSidEdit(Boolean adSidEdit) {
		this.adSidEdit = adSidEdit;
	}

	public Boolean getAttrAddition1Edit() {
		return attrAddition1Edit;
	}

	public void setAttrAddition1Edit(Boolean attrAddition1Edit) {
		this.attrAddition1Edit = attrAddition1Edit;
	}

	public Boolean getAttrAddition2Edit() {
		return attrAddition2Edit;
	}

	public void setAttrAddition2Edit(Boolean attrAddition2Edit) {
		this.attrAddition2Edit = attrAddition2Edit;
	}

	/**
	 * After setAllFieldsToDefaults this holds VisibilityType.PUBLIC, like the per-attribute
	 * defaults.
	 */
	public Long getPrfVisibilityDef() {
		return prfVisibilityDef;
	}

	public void setPrfVisibilityDef(Long prfVisibilityDef) {
		this.prfVisibilityDef = prfVisibilityDef;
	}

	public Boolean getPrfVisibilityEdit() {
		return prfVisibilityEdit;
	}

	public void setPrfVisibilityEdit(Boolean prfVisibilityEdit) {
		this.prfVisibilityEdit = prfVisibilityEdit;
	}

	public Long getIdentVisibDefault() {
		return identVisibDefault;
	}

	public void setIdentVisibDefault(Long identVisibDefault) {
		this.identVisibDefault = identVisibDefault;
	}

	public Boolean getIdentVisibEdit() {
		return identVisibEdit;
	}

	public void setIdentVisibEdit(Boolean identVisibEdit) {
		this.identVisibEdit = identVisibEdit;
	}

	public Long getNationalityVisiDef() {
		return nationalityVisiDef;
	}

	public void setNationalityVisiDef(Long nationalityVisiDef) {
		this.nationalityVisiDef = nationalityVisiDef;
	}

	public Boolean getNationltyVisibEdit() {
		return nationltyVisibEdit;
	}

	public void setNationltyVisibEdit(Boolean nationltyVisibEdit) {
		this.nationltyVisibEdit = nationltyVisibEdit;
	}

	/**
	 * TRUE after a reset. Nothing here ties it to indexProfileData, so turning a section off keeps
	 * its position in getIndexMap.
	 */
	public Boolean getShowProfileData() {
		return showProfileData;
	}

	public void setShowProfileData(Boolean showProfileData) {
		this.showProfileData = showProfileData;
	}

	public Boolean getShowPersonData() {
		return showPersonData;
	}

	public void setShowPersonData(Boolean showPersonData) {
		this.showPersonData = showPersonData;
	}

	public Boolean getShowDevices() {
		return showDevices;
	}

	public void setShowDevices(Boolean showDevices) {
		this.showDevices = showDevices;
	}

	public Boolean getShowUserContgnt() {
		return showUserContgnt;
	}

	public void setShowUserContgnt(Boolean showUserContgnt) {
		this.showUserContgnt = showUserContgnt;
	}

	public Boolean getShowRestoration() {
		return showRestoration;
	}

	public void setShowRestoration(Boolean showRestoration) {
		this.showRestoration = showRestoration;
	}

	public Boolean getShowPassword() {
		return showPassword;
	}

	public void setShowPassword(Boolean showPassword) {
		this.showPassword = showPassword;
	}

	public Boolean getShowTOTPInDetails() {
		return showTOTPInDetails;
	}

	public void setShowTOTPInDetails(Boolean showTOTPInDetails) {
		this.showTOTPInDetails = showTOTPInDetails;
	}

	public Boolean getShowFidoInDetails() {
		return showFidoInDetails;
	}

	public void setShowFidoInDetails(Boolean showFidoInDetails) {
		this.showFidoInDetails = showFidoInDetails;
	}

	public Boolean getShowSmartcard() {
		return showSmartcard;
	}

	public void setShowSmartcard(Boolean showSmartcard) {
		this.showSmartcard = showSmartcard;
	}

	public Boolean getShowTSPQuota() {
		return showTSPQuota;
	}

	public void setShowTSPQuota(Boolean showTSPQuota) {
		this.showTSPQuota = showTSPQuota;
	}

	public Boolean getShowExtPersonData() {
		return showExtPersonData;
	}

	public void setShowExtPersonData(Boolean showExtPersonData) {
		this.showExtPersonData = showExtPersonData;
	}

	public Boolean getShowExtendedData() {
		return showExtendedData;
	}

	public void setShowExtendedData(Boolean showExtendedData) {
		this.showExtendedData = showExtendedData;
	}

	public Boolean getShowRemSigAccnts() {
		return showRemSigAccnts;
	}

	public void setShowRemSigAccnts(Boolean showRemSigAccnts) {
		this.showRemSigAccnts = showRemSigAccnts;
	}

	public Boolean getShowHistory() {
		return showHistory;
	}

	public void setShowHistory(Boolean showHistory) {
		this.showHistory = showHistory;
	}

	public Boolean getShowUserStatus() {
		return showUserStatus;
	}

	public void setShowUserStatus(Boolean showUserStatus) {
		this.showUserStatus = showUserStatus;
	}

	public Boolean getShowUserStatusBar() {
		return showUserStatusBar;
	}

	public void setShowUserStatusBar(Boolean showUserStatusBar) {
		this.showUserStatusBar = showUserStatusBar;
	}

	public Boolean getShowUserGroups() {
		return showUserGroups;
	}

	public void setShowUserGroups(Boolean showUserGroups) {
		this.showUserGroups = showUserGroups;
	}

	public Boolean getShowCertificates() {
		return showCertificates;
	}

	public void setShowCertificates(Boolean showCertificates) {
		this.showCertificates = showCertificates;
	}

	public Boolean getShowSigImages() {
		return showSigImages;
	}

	public void setShowSigImages(Boolean showSigImages) {
		this.showSigImages = showSigImages;
	}

	public Boolean getShowDltGracePerio() {
		return showDltGracePerio;
	}

	public void setShowDltGracePerio(Boolean showDltGracePerio) {
		this.showDltGracePerio = showDltGracePerio;
	}

	/**
	 * Kept out of setAllFieldsToDefaults by its name, so this returns whatever was last set, even
	 * after a reset.
	 */
	public Boolean getHideElemsForAdmin() {
		return hideElemsForAdmin;
	}

	public void setHideElemsForAdmin(Boolean hideElemsForAdmin) {
		this.hideElemsForAdmin = hideElemsForAdmin;
	}

	/**
	 * The value read here comes from the setter, from setAllFieldsToDefaults or from
	 * copyIndexValues, and all three write the same field.
	 */
	public Integer getIndexUserStatusBar() {
		return indexUserStatusBar;
	}

	/**
	 * Takes any Integer, negatives and repeats too; a null drops this section from getIndexMap.
	 */
	public void setIndexUserStatusBar(Integer indexUserStatusBar) {
		this.indexUserStatusBar = indexUserStatusBar;
	}

	public Integer getIndexProfileData() {
		return indexProfileData;
	}

	public void setIndexProfileData(Integer indexProfileData) {
		this.indexProfileData = indexProfileData;
	}

	public Integer getIndexPersonData() {
		return indexPersonData;
	}

	public void setIndexPersonData(Integer indexPersonData) {
		this.indexPersonData = indexPersonData;
	}

	public Integer getIndexExtPersonData() {
		return indexExtPersonData;
	}

	public void setIndexExtPersonData(Integer indexExtPersonData) {
		this.indexExtPersonData = indexExtPersonData;
	}

	public Integer getIndexExtendedData() {
		return indexExtendedData;
	}

	public void setIndexExtendedData(Integer indexExtendedData) {
		this.indexExtendedData = indexExtendedData;
	}

	public Integer getIndexUserGroups() {
		return indexUserGroups;
	}

	public void setIndexUserGroups(Integer indexUserGroups) {
		this.indexUserGroups = indexUserGroups;
	}

	public Integer getIndexUserStatus() {
		return indexUserStatus;
	}

	public void setIndexUserStatus(Integer indexUserStatus) {
		this.indexUserStatus = indexUserStatus;
	}

	public Integer getIndexDevices() {
		return indexDevices;
	}

	public void setIndexDevices(Integer indexDevices) {
		this.indexDevices = indexDevices;
	}

	public Integer getIndexTotpInDetails() {
		return indexTotpInDetails;
	}

	public void setIndexTotpInDetails(Integer indexTotpInDetails) {
		this.indexTotpInDetails = indexTotpInDetails;
	}

	public Integer getIndexFidoInDetails() {
		return indexFidoInDetails;
	}

	public void setIndexFidoInDetails(Integer indexFidoInDetails) {
		this.indexFidoInDetails = indexFidoInDetails;
	}

	public Integer getIndexSmartcard() {
		return indexSmartcard;
	}

	public void setIndexSmartcard(Integer indexSmartcard) {
		this.indexSmartcard = indexSmartcard;
	}

	public Integer getIndexPassword() {
		return indexPassword;
	}

	public void setIndexPassword(Integer indexPassword) {
		this.indexPassword = indexPassword;
	}

	public Integer getIndexRestoration() {
		return indexRestoration;
	}

	public void setIndexRestoration(Integer indexRestoration) {
		this.indexRestoration = indexRestoration;
	}

	public Integer getIndexDltGracePerio() {
		return indexDltGracePerio;
	}

	public void setIndexDltGracePerio(Integer indexDltGracePerio) {
		this.indexDltGracePerio = indexDltGracePerio;
	}

	public Integer getIndexUserContingent() {
		return indexUserContingent;
	}

	public void setIndexUserContingent(Integer indexUserContingent) {
		this.indexUserContingent = indexUserContingent;
	}

	public Integer getIndexPaymentInf() {
		return indexPaymentInf;
	}

	public void setIndexPaymentInf(Integer indexPaymentInf) {
		this.indexPaymentInf = indexPaymentInf;
	}

	public Integer getIndexTspQuota() {
		return indexTspQuota;
	}

	public void setIndexTspQuota(Integer indexTspQuota) {
		this.indexTspQuota = indexTspQuota;
	}

	public Integer getIndexRemSigAccnts() {
		return indexRemSigAccnts;
	}

	public void setIndexRemSigAccnts(Integer indexRemSigAccnts) {
		this.indexRemSigAccnts = indexRemSigAccnts;
	}

	public Integer getIndexCertificates() {
		return indexCertificates;
	}

	public void setIndexCertificates(Integer indexCertificates) {
		this.indexCertificates = indexCertificates;
	}

	public Integer getIndexSigImages() {
		return indexSigImages;
	}

	public void setIndexSigImages(Integer indexSigImages) {
		this.indexSigImages = indexSigImages;
	}

	public Integer getIndexHistory() {
		return indexHistory;
	}

	/**
	 * As with the other index setters, the value appears in getIndexMap, here under the key
	 * "history".
	 */
	public void setIndexHistory(Integer indexHistory) {
		this.indexHistory = indexHistory;
	}

	/**
	 * One config per organisation, keyed by orgId like StripeConfig: updates go through
	 * OrgConfigInheritance.updateOrgConfig, not the auto-id methods.
	 */
	@Override
	public String getIdName() {
		// Must name the key field exactly: "orgId" matches the field name and the first entry of
		// attributeNames.
		return "orgId";
	}

	@Override
	public boolean isSimpleIdentifiable() {
		// A constant; no field of this object changes the answer, so it already holds before orgId
		// is set.
		return false;
	}
}
