/*
 * Holds one organization's Stripe settings: a live-environment flag, API and webhook keys in test
 * and live variants, and two feature flags. getIdName names orgId as its identifier attribute. Its
 * string form shows only orgId and liveEnv.
 */
package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

public class StripeConfig extends BusinessObject
{
	private static final long serialVersionUID = 20241113001L;

	private Long orgId;
	/**
	 * A Boolean wrapper, so an unset value is null rather than false, and getLiveEnv returns it
	 * unchanged.
	 */
	private Boolean liveEnv;
	private String stripeApiKeyTest;
	private String stripeApiKeyLive;
	private String webHookKeyTest;
	private String webHookKeyLive;
	private Boolean userContEnabled;
	private Boolean invoiceEnabled;

	private static final String[] attributeNames =
	{
		"orgId",
		"liveEnv",
		"stripeApiKeyTest",
		"stripeApiKeyLive",
		"webHookKeyTest",
		"webHookKeyLive",
		"userContEnabled",
		"invoiceEnabled" 
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Returns "orgId", the first entry in attributeNames. Both identity flags below return false.
	 */
	@Override
	public String getIdName()
	{
		return "orgId";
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

	/**
	 * Prints only orgId and liveEnv, so none of the four key strings appear when this object is
	 * logged. A null field prints as "null".
	 */
	public String toString()
	{
		return "Stripe Config [orgId=" + this.orgId + 
				" liveEnv=" + this.liveEnv + "]";
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
	
	public Boolean getLiveEnv()
	{
		return liveEnv;
	}
	
	public void setLiveEnv(Boolean liveEnv)
	{
		this.liveEnv = liveEnv;
	}
	
	public String getStripeApiKeyTest() 
	{
		return stripeApiKeyTest;
	}

	public void setStripeApiKeyTest(String stripeApiKeyTest) 
	{
		this.stripeApiKeyTest = stripeApiKeyTest;
	}

	public String getStripeApiKeyLive() 
	{
		return stripeApiKeyLive;
	}

	public void setStripeApiKeyLive(String stripeApiKeyLive) 
	{
		this.stripeApiKeyLive = stripeApiKeyLive;
	}

	public String getWebHookKeyTest() 
	{
		return webHookKeyTest;
	}

	public void setWebHookKeyTest(String webHookKeyTest) 
	{
		this.webHookKeyTest = webHookKeyTest;
	}

	public String getWebHookKeyLive() 
	{
		return webHookKeyLive;
	}

	public void setWebHookKeyLive(String webHookKeyLive) 
	{
		this.webHookKeyLive = webHookKeyLive;
	}

	public Boolean getUserContEnabled() 
	{
		return userContEnabled;
	}

	public void setUserContEnabled(Boolean userContEnabled) 
	{
		this.userContEnabled = userContEnabled;
	}

	public Boolean getInvoiceEnabled() 
	{
		return invoiceEnabled;
	}

	public void setInvoiceEnabled(Boolean invoiceEnabled) 
	{
		this.invoiceEnabled = invoiceEnabled;
	}

}
