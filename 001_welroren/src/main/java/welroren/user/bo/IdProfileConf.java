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
	};

	private Long orgId;
	private Long modifiedBy;
	private Date dateChanged;
	private Long titleVisibDefault;
	private Boolean titleVisibEdit;
	private Boolean titleFEx;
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

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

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
		for (java.lang.reflect.Field f : IdProfileConf.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			String n = f.getName();
			try {
				if (n.endsWith("FEx")) {
					f.set(this, Boolean.FALSE);
				} else if (n.endsWith("Edit")) {
					f.set(this, Boolean.TRUE);
				} else if (n.contains("Visi")) {
					f.set(this, VisibilityType.PUBLIC);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	public Long getTitleVisibDefault() {
		return titleVisibDefault;
	}

	public void setTitleVisibDefault(Long titleVisibDefault) {
		this.titleVisibDefault = titleVisibDefault;
	}

	public Boolean getTitleVisibEdit() {
		return titleVisibEdit;
	}

	public void setTitleVisibEdit(Boolean titleVisibEdit) {
		this.titleVisibEdit = titleVisibEdit;
	}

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
}
