/*
 * Links one ExtUserTGroup to one contingent user type. A row is identified by the pair of ids, and
 * validate requires both.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A contingent user type given by an external user type group.
 */
public class ExtUserTGroupT extends Entity {
	private static final long serialVersionUID = 20261217059L;

	private static final String[] attributeNames = {
		"extUserTGroupId",
		"cntngntUserTypeId",
	};

	private Long extUserTGroupId;
	/**
	 * Unlike the list in ExtUserTGroup, one row here carries exactly one type id.
	 */
	private Long cntngntUserTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * A comma separated composite key made of both ids. isSimpleIdentifiable returns false to
	 * match, because there is no single id field.
	 */
	@Override
	public String getIdName() {
		return "extUserTGroupId,cntngntUserTypeId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("extUserTGroupId", getExtUserTGroupId());
		checkNotNull("cntngntUserTypeId", getCntngntUserTypeId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getExtUserTGroupId() {
		return extUserTGroupId;
	}

	public void setExtUserTGroupId(Long extUserTGroupId) {
		this.extUserTGroupId = extUserTGroupId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}
}
