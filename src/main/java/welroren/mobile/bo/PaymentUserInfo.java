/*
 * Links a user id in an organisation to a payment customer id and a user type as a persistable
 * entity, checked by validate before storing. The transient updateField narrows an update to one
 * attribute.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The payment customer behind a user id, with its contingent user type.
 */
public class PaymentUserInfo extends Entity {
	private static final long serialVersionUID = 20261217084L;

	/**
	 * Returned as is by defAttributes; the transient updateField is not listed here.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"stripeCustomerId",
		"userType",
	};

	private Long orgId;
	private Long userIdId;
	private String stripeCustomerId;
	/**
	 * validate does not check it, so it may be null.
	 */
	private Long userType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// orgId and userIdId must be non-null; the customer id only gets a 255-character cap.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("userIdId", getUserIdId());
		checkMaxLength("stripeCustomerId", getStripeCustomerId(), 255);
	}

	/** The attribute an update is limited to, or <code>null</code> for all. */
	private transient String updateField;

	/**
	 * The field is transient, so after serialisation it comes back null, which means an update of
	 * all attributes.
	 */
	public void setUpdateField(String attributeName) {
		this.updateField = attributeName;
	}

	public String getUpdateField() {
		return updateField;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public Long getUserType() {
		return userType;
	}

	public void setUserType(Long userType) {
		this.userType = userType;
	}
}
