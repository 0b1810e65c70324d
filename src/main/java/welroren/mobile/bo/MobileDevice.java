/*
 * Describes one device of a SecSign ID as an Entity row with fifteen attributes, from owning id
 * and index to push token, flags and failure counters. defAttributes hands the static list to the
 * base class, and validate adds required-field and length rules after the base checks.
 * MobDeviceShadow reads this list through a fresh instance at class load and inherits this
 * validate, so changes here carry over to shadow records.
 */
package welroren.mobile.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A mobile device of a SecSign ID: its index among the account's devices, type, push token and
 * identity hash.
 */
public class MobileDevice extends Entity {
	private static final long serialVersionUID = 20261217062L;

	/**
	 * Order matters to MobDeviceShadow, which places these names after its own six.
	 */
	private static final String[] attributeNames = {
		"secSignIdId",
		"index",
		"deviceType",
		"hash",
		"identity",
		"deviceToken",
		"tokenUpdateDate",
		"language",
		"active",
		"blocked",
		"deviceName",
		"osVersion",
		"savedInTee",
		"consecAuthFailures",
		"overallAuthFailures",
	};

	private Long secSignIdId;
	/**
	 * Position among the account's devices. It is required, but validate sets no range, so zero or
	 * negative values pass.
	 */
	private Integer index;
	private Long deviceType;
	private String hash;
	private String identity;
	private String deviceToken;
	private Date tokenUpdateDate;
	private String language;
	private Boolean active;
	/**
	 * Boxed, so this getter can return null; MobDeviceShadow.isBlocked reads null as false.
	 */
	private Boolean blocked;
	private String deviceName;
	private String osVersion;
	private Boolean savedInTee;
	/**
	 * The consecutive and overall failure counters are not checked by validate, and only their
	 * setters change them in this class.
	 */
	private Integer consecAuthFailures;
	private Integer overallAuthFailures;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// secSignIdId, index and deviceType are the required fields.
		checkNotNull("secSignIdId", getSecSignIdId());
		checkNotNull("index", getIndex());
		checkNotNull("deviceType", getDeviceType());
		// Limits are hash and identity 255, deviceToken 1024 and language 10; deviceName and
		// osVersion have no limit here.
		checkMaxLength("hash", getHash(), 255);
		checkMaxLength("identity", getIdentity(), 255);
		checkMaxLength("deviceToken", getDeviceToken(), 1024);
		checkMaxLength("language", getLanguage(), 10);
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Long getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Long deviceType) {
		this.deviceType = deviceType;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public Date getTokenUpdateDate() {
		return tokenUpdateDate;
	}

	public void setTokenUpdateDate(Date tokenUpdateDate) {
		this.tokenUpdateDate = tokenUpdateDate;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public Boolean getSavedInTee() {
		return savedInTee;
	}

	public void setSavedInTee(Boolean savedInTee) {
		this.savedInTee = savedInTee;
	}

	public Integer getConsecAuthFailures() {
		return consecAuthFailures;
	}

	public void setConsecAuthFailures(Integer consecAuthFailures) {
		this.consecAuthFailures = consecAuthFailures;
	}

	public Integer getOverallAuthFailures() {
		return overallAuthFailures;
	}

	public void setOverallAuthFailures(Integer overallAuthFailures) {
		this.overallAuthFailures = overallAuthFailures;
	}
}
