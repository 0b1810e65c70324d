/*
 * Holds a pending copy of an identity profile: every attribute IdProfile declares, plus four
 * shadow attributes for action type, creator, creation date and org. The attribute list puts the
 * four shadow names first, followed by the names a plain IdProfile reports, so the shadow columns
 * come ahead of the inherited ones. validate runs the inherited checks first, then requires action
 * type, creator and creation date; shadowOrgId is left optional. affectedSecSignId is not among
 * the attribute names and is only set and read through its accessors.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

/**
 * Shadow copy of an identity profile, written when a profile change waits for confirmation.
 */
public class IdProfileShadow extends IdProfile {
	private static final long serialVersionUID = 20261217008L;

	private static final String[] ownAttributeNames = {
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowOrgId",
	};

	/**
	 * Computed once at class load by creating a plain IdProfile and reading its names, so
	 * attributes added to IdProfile appear here without editing this class.
	 */
	private static final String[] attributeNames = Stream.concat(Arrays.stream(ownAttributeNames),
			Arrays.stream(new IdProfile().defAttributes())).toArray(String[]::new);

	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	private SecSignID affectedSecSignId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Names userIdId as the identifying attribute of the shadow, the same attribute that links
		// a Person to its user id.
		return "userIdId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Only these three shadow fields are mandatory; a shadow without an org id still passes.
		checkNotNull("shadowActionType", getShadowActionType());
		checkNotNull("shadowCreatedBy", getShadowCreatedBy());
		checkNotNull("shadowDateCreated", getShadowDateCreated());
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

	public SecSignID getAffectedSecSignId() {
		return affectedSecSignId;
	}

	public void setAffectedSecSignId(SecSignID affectedSecSignId) {
		this.affectedSecSignId = affectedSecSignId;
	}
}
