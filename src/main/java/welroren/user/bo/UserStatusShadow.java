/*
 * Extends a user status with the data of a pending change: action type, creator, creation time,
 * organisation, and the id of the status row it shadows. Its attribute list is its own five names
 * followed by the seven of UserStatus. getIdName makes userStatusId the identifier. validate runs
 * the UserStatus checks before its own four null checks.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

/**
 * Shadow copy of a user status, written when a status change waits for confirmation (four-eyes
 * principle).
 */
public class UserStatusShadow extends UserStatus {
	private static final long serialVersionUID = 20261217005L;

	private static final String[] ownAttributeNames = {
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowOrgId",
		"userStatusId",
	};

	/**
	 * The list is built once at class load from a fresh UserStatus. It holds twelve names:
	 * shadowActionType through userStatusId, then userIdId through pinErrorCount. A name added to
	 * UserStatus's array therefore appears here too.
	 */
	private static final String[] attributeNames = Stream.concat(Arrays.stream(ownAttributeNames),
			Arrays.stream(new UserStatus().defAttributes())).toArray(String[]::new);

	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	private Long userStatusId;
	/**
	 * secSignId and affectedSecSignId are not in attributeNames and are not checked by validate.
	 */
	private SecSignID secSignId;
	private SecSignID affectedSecSignId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "userStatusId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("shadowActionType", getShadowActionType());
		checkNotNull("shadowCreatedBy", getShadowCreatedBy());
		checkNotNull("shadowDateCreated", getShadowDateCreated());
		// After this last check, shadowOrgId still has no check of its own, so it may be null on a
		// valid shadow.
		checkNotNull("userStatusId", getUserStatusId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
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

	public Long getUserStatusId() {
		return userStatusId;
	}

	public void setUserStatusId(Long userStatusId) {
		this.userStatusId = userStatusId;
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
