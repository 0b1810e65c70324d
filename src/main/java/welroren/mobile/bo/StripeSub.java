/*
 * Holds one Stripe subscription as a business object: organization, a stripeTAId reference, the
 * subscription ID, the subscribing user, status, the current billing period, the
 * cancel-at-period-end flag, price and card or payment details. Its own id lives in the inherited
 * id, which setStripeSubId sets. toString prints every field plus that id.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

public class StripeSub extends BusinessObject
{
	private static final long serialVersionUID = 20241212001L;

	/**
	 * Protected rather than private, so subclasses in or outside this package can read and set
	 * these fields without going through the accessors.
	 */
	protected Long orgId;
	protected Long stripeTAId;
	protected String subscriptionId;
	protected Long userIdId;
	protected String userName;
	protected String status;
	protected Date currentPeriodStart;
	protected Date currentPeriodEnd;
	protected Boolean cancelAtPeriodEnd;
	protected String priceCurrency;
	/**
	 * A Long amount with no unit conversion in this class. The currency is kept separately in
	 * priceCurrency.
	 */
	protected Long priceAmount;
	protected String cardBrand;
	protected String cardLast4;
	protected String cardFingerprint;
	protected String paymentType;
	
	private static final String [] attributeNames = {
		"orgId",
		"dateCreated",
		"stripeTAId",
		"subscriptionId",
		"userIdId",
		"userName",
		"status",
		"currentPeriodStart",
		"currentPeriodEnd",
		"cancelAtPeriodEnd",
		"priceCurrency",
		"priceAmount",
		"cardBrand",
		"cardLast4",
		"cardFingerprint",
		"paymentType",
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	/**
	 * There is no stripeSubId field. The value goes into the inherited id, which toString prints
	 * as _id.
	 */
	public void setStripeSubId(Long l) 
	{
		setId(l);
	}

	public Long getOrgId() 
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setStripeTAId(Long stripeTAId) 
	{
		this.stripeTAId = stripeTAId;
	}

	public String getPriceCurrency() 
	{
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) 
	{
		this.priceCurrency = priceCurrency;
	}

	public Long getPriceAmount() 
	{
		return priceAmount;
	}

	public void setPriceAmount(Long priceAmount) 
	{
		this.priceAmount = priceAmount;
	}

	public String getSubscriptionId() 
	{
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) 
	{
		this.subscriptionId = subscriptionId;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}
	
	public String getUserName() 
	{
		return userName;
	}

	public void setUserName(String userName) 
	{
		this.userName = userName;
	}

	public String getStatus() 
	{
		return status;
	}

	public void setStatus(String status) 
	{
		this.status = status;
	}

	public void setCurrentPeriodStart(Date currentPeriodStart) 
	{
		this.currentPeriodStart = currentPeriodStart;
	}

	public void setCurrentPeriodEnd(Date currentPeriodEnd) 
	{
		this.currentPeriodEnd = currentPeriodEnd;
	}

	public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) 
	{
		this.cancelAtPeriodEnd = cancelAtPeriodEnd;
	}

	public void setCardBrand(String cardBrand) 
	{
		this.cardBrand = cardBrand;
	}

	public void setCardLast4(String cardLast4) 
	{
		this.cardLast4 = cardLast4;
	}

	public void setCardFingerprint(String cardFingerprint) 
	{
		this.cardFingerprint = cardFingerprint;
	}

	public void setPaymentType(String paymentType) 
	{
		this.paymentType = paymentType;
	}

	/**
	 * Builds a one-line form with string fields in single quotes and numbers, dates and flags
	 * bare. Nulls print as null, so a missing status shows as status='null'. Dates use
	 * Date.toString, and the card brand, last four and fingerprint are included. Example: orgId 7,
	 * stripeTAId null and subscriptionId "sub1" begin StripeSub{orgId=7, stripeTAId=null,
	 * subscriptionId='sub1'.
	 */
	@Override
  public String toString() 
	{
		final StringBuilder sb = new StringBuilder("StripeSub{");
		sb.append("orgId=").append(this.orgId);
		sb.append(", stripeTAId=").append(this.stripeTAId);
		sb.append(", subscriptionId='").append(this.subscriptionId).append('\'');
		sb.append(", userIdId=").append(this.userIdId);
		sb.append(", userName='").append(this.userName).append('\'');
		sb.append(", status='").append(this.status).append('\'');
		sb.append(", currentPeriodStart=").append(this.currentPeriodStart);
		sb.append(", currentPeriodEnd=").append(this.currentPeriodEnd);
		sb.append(", cancelAtPeriodEnd=").append(this.cancelAtPeriodEnd);
		sb.append(", priceCurrency='").append(this.priceCurrency).append('\'');
		sb.append(", priceAmount=").append(this.priceAmount);
		sb.append(", cardBrand='").append(this.cardBrand).append('\'');
		sb.append(", cardLast4='").append(this.cardLast4).append('\'');
		sb.append(", cardFingerprint='").append(this.cardFingerprint).append('\'');
		sb.append(", paymentType='").append(this.paymentType).append('\'');
		// Reads the inherited id field directly, the same value that setStripeSubId stores.
		sb.append(", _id=").append(this.id);
		sb.append('}');
		return sb.toString();
	}
	
}
