/*
 * Holds a pending copy of a person's data plus shadow bookkeeping fields, built on Person so the
 * shadow carries every Person attribute besides its own. Its attribute list puts the five shadow
 * names first and then whatever Person.defAttributes() returns. validate runs the Person checks
 * before checking the person id, action type, creator and creation date with checkNotNull. The
 * entity is identified by personId rather than by a simple id, and the two SecSignID references
 * are plain fields outside the attribute list.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

/**
 * Shadow copy of a person, written when a change of the person waits for confirmation.
 */
public class PersonShadow extends Person {
	private static final long serialVersionUID = 20261217009L;

	/**
	 * The shadow-only attribute names; they lead the combined list built below, so their order
	 * decides the first five entries of defAttributes().
	 */
	private static final String[] ownAttributeNames = {
		"personId",
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowOrgId",
	};

	/**
	 * Built once at class load from a throwaway Person instance, so the Person part is whatever
	 * Person.defAttributes() returns then; for example a Person list [a, b] yields [personId,
	 * shadowActionType, shadowCreatedBy, shadowDateCreated, shadowOrgId, a, b].
	 */
	private static final String[] attributeNames = Stream.concat(Arrays.stream(ownAttributeNames),
			Arrays.stream(new Person().defAttributes())).toArray(String[]::new);

	private Long personId;
	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	private Long shadowOrgId;
	/**
	 * Neither SecSignID field appears in attributeNames, so they are reached only through their
	 * accessors.
	 */
	private SecSignID secSignId;
	private SecSignID affectedSecSignId;

	/**
	 * Returns the shared static array itself, not a copy, so a caller that writes into it changes
	 * the list for every PersonShadow.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The id is personId, the same name that heads the own attribute list.
	 */
	@Override
	public String getIdName() {
		return "personId";
	}

	/**
	 * Person's own checks run first; shadowOrgId is the only shadow attribute not passed to
	 * checkNotNull.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("personId", getPersonId());
		checkNotNull("shadowActionType", getShadowActionType());
		checkNotNull("shadowCreatedBy", getShadowCreatedBy());
		checkNotNull("shadowDateCreated", getShadowDateCreated());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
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

	/**
	 * The Date is returned as stored, so changing it through this getter changes the shadow's
	 * creation date.
	 */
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
