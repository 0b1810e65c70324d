/*
 * Links a Stripe subscription to a cntngntUserTypeId with a count. It is keyed by the pair of both
 * IDs rather than by a single id.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

public class StripeSubUsrType extends BusinessObject
{
	private static final long serialVersionUID = 20250715001L;

	private Long cntngntUserTypeId;
	private Long stripeSubId;
	/**
	 * An Integer wrapper, so a missing count stays null rather than zero.
	 */
	private Integer count;
	
	private static final String [] attributeNames = {
		"cntngntUserTypeId",
		"stripeSubId",
		"count",
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	/**
	 * Returns both key attribute names as one comma-separated string, in the same order as the
	 * first two entries of attributeNames.
	 */
	@Override
	public String getIdName()
	{
		return "cntngntUserTypeId,stripeSubId";
	}

	@Override
	public boolean isSimpleIdentifiable()
	{
		return false;
	}

	@Override
	public boolean isIdentifiable()
	{
		return false;
	}

	public Long getStripeSubId() 
	{
		return stripeSubId;
	}

	public void setStripeSubId(Long stripeSubId) 
	{
		this.stripeSubId = stripeSubId;
	}

	public Integer getCount() 
	{
		return count;
	}

	public void setCount(Integer count) 
	{
		this.count = count;
	}

	public Long getCntngntUserTypeId()
	{
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId)
	{
		this.cntngntUserTypeId = cntngntUserTypeId;
	}
	
}
