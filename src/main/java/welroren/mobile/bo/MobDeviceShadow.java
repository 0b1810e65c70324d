/*
 * Extends MobileDevice into a copy record. It carries every device attribute plus the id of the
 * shadowed device, the action type, and who created the copy, when and for which organisation. Its
 * attribute list is the six own names followed by all fifteen device names. validate runs the full
 * device checks before its own.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.secsignerext.MaxLengthException;

/**
 * Shadow copy of a mobile device, written when a change of the device waits for confirmation.
 */
public class MobDeviceShadow extends MobileDevice {
	private static final long serialVersionUID = 20261217063L;

	private static final String[] ownAttributeNames = {
		"mobileDeviceId",
		"userIdId",
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowOrgId",
	};

	/**
	 * Built once at class load by creating a MobileDevice only to read its list. Own names come
	 * first, giving 6 + 15 = 21 names, so a name added to MobileDevice appears here too.
	 */
	private static final String[] attributeNames = Stream.concat(Arrays.stream(ownAttributeNames),
			Arrays.stream(new MobileDevice().defAttributes())).toArray(String[]::new);

	private Long mobileDeviceId;
	private Long userIdId;
	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	/**
	 * Neither SecSignID field is among the attribute names.
	 */
	private SecSignID secSignId;
	private SecSignID affectedSecSignId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// The shadow is keyed by the shadowed device's id rather than by an id of its own, and
		// isSimpleIdentifiable returns false to match.
		return "mobileDeviceId";
	}

	@Override
	public void validate() throws MaxLengthException {
		// super.validate is MobileDevice.validate, so secSignIdId, index, deviceType and the
		// length limits apply here too. userIdId and shadowOrgId remain optional.
		super.validate();
		checkNotNull("mobileDeviceId", getMobileDeviceId());
		checkNotNull("shadowActionType", getShadowActionType());
		checkNotNull("shadowCreatedBy", getShadowCreatedBy());
		checkNotNull("shadowDateCreated", getShadowDateCreated());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public boolean isBlocked() {
		// A null flag counts as not blocked; only an explicit TRUE gives true.
		return Boolean.TRUE.equals(getBlocked());
	}

	public Long getMobileDeviceId() {
		return mobileDeviceId;
	}

	public void setMobileDeviceId(Long mobileDeviceId) {
		this.mobileDeviceId = mobileDeviceId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Integer getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	public Long getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(Long shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}

	public SecSignID getAffectedSecSignId() {
		return affectedSecSignId;
	}

	public void setAffectedSecSignId(SecSignID affectedSecSignId) {
		this.affectedSecSignId = affectedSecSignId;
	}
}
