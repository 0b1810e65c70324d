/*
 * Extends a stored extra person data value with the bookkeeping of a pending change: the value it
 * shadows, an action type, who created it, when and in which organisation. Its attribute list is
 * its own five names followed by the five of ExtPersonData. It reports extPersonDataId as its id
 * name and false for isSimpleIdentifiable. The two SecSignID fields ride along in memory but are
 * not listed as attributes.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

/**
 * Shadow copy of an extra person data value, written when its change waits for confirmation.
 */
public class ExtPersDatShadow extends ExtPersonData {
	private static final long serialVersionUID = 20261217011L;

	private static final String[] ownAttributeNames = {
		"extPersonDataId",
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowOrgId",
	};

	/**
	 * Built once at class load from a throwaway ExtPersonData, giving extPersonDataId,
	 * shadowActionType, shadowCreatedBy, shadowDateCreated, shadowOrgId, then personId,
	 * personDataTypeId, content, createdBy and dateCreated; a name added to ExtPersonData's list
	 * shows up here without any change to this class.
	 */
	private static final String[] attributeNames = Stream.concat(Arrays.stream(ownAttributeNames),
			Arrays.stream(new ExtPersonData().defAttributes())).toArray(String[]::new);

	private Long extPersonDataId;
	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	/**
	 * Neither SecSignID field appears in attributeNames, and validate does not look at them.
	 */
	private SecSignID secSignId;
	private SecSignID affectedSecSignId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "extPersonDataId";
	}

	@Override
	public void validate() throws MaxLengthException {
		// The parent's validate runs first, so personId, personDataTypeId and the 1024-character
		// content limit are enforced before the four shadow fields; shadowOrgId is not required.
		super.validate();
		checkNotNull("extPersonDataId", getExtPersonDataId());
		checkNotNull("shadowActionType", getShadowActionType());
		checkNotNull("shadowCreatedBy", getShadowCreatedBy());
		checkNotNull("shadowDateCreated", getShadowDateCreated());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getExtPersonDataId() {
		return extPersonDataId;
	}

	public void setExtPersonDataId(Long extPersonDataId) {
		this.extPersonDataId = extPersonDataId;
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
