package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/** Entity class for a Stripe checkout transaction.
 */
public class StripeTA extends Entity 
{
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 20241206001L;

	
	private Long orgId;
	private java.util.Date dateCreated;
	private String checkoutSessionId;
	private Long userIdId;
	private String userName;
	private String paymentStatus;
	private Boolean fulfilled;
	private java.util.Date dateFulfilled;
	private java.lang.Long paymentType;
	private Boolean liveEnv;
	private String checkoutStatus;
	private String paymentIntentId;
	private String paymentIntStatus;
	private String paymentMethodUsed;
	private String customerEmail;
	private String customerName;
	private String customerPhone;
	private String customerCity;
	private String customerCountry;
	private String customerAddrLine1;
	private String customerAddrLine2;
	private String customerPostalCode;
	private String customerState;
	
    /**
     * Attribute order matters: the trailing comments mark positions 0, 4, 9, 14 and 19, so
     * inserting a name shifts every later position.
     */
    private final static String[] attributeNames = {
    		"orgId", // 0
    		"dateCreated",
    		"checkoutSessionId",
    		"userIdId",
    		"userName",  // 4
    		"paymentStatus",
    		"fulfilled",
    		"dateFulfilled",
    		"paymentType",
    		"liveEnv",  // 9
    		"checkoutStatus",
    		"paymentIntentId",
    		"paymentIntStatus",
    		"paymentMethodUsed",
    		"customerEmail", // 14
    		"customerName",
    		"customerPhone",
    		"customerCity",
    		"customerCountry",
    		"customerAddrLine1",  // 19
    		"customerAddrLine2",
    		"customerPostalCode",
    		"customerState"
    		
    	};
    
      
    /**
     * Returns the shared static array itself, so a caller that writes into it changes the
     * attribute names for every instance.
     */
    @Override
    public String[] defAttributes()
    {
    	return attributeNames;
    }
    
    
    @Override
	public String toString() {
		// Only the org, the session id and the environment flag are printed; the customer name,
		// email, phone and address fields never appear in this string.
		return "Stripe Transaction [" + "orgId=" + orgId + " checkoutSessionId="
				+ checkoutSessionId + " liveEnv=" + liveEnv + "]";
	}
    
    /**
     * Id identifying organization.
     */
    public Long getOrgId()
    {
      return this.orgId;
    }
    
    /**
     * Id identifying organization.
     */
    public void setOrgId(Long orgId)
    {
      this.orgId = (orgId);
    }

    public java.util.Date getDateCreated()
    {
      return this.dateCreated;
    }

    public void setDateCreated(java.util.Date dateCreated)
    {
      this.dateCreated = (dateCreated);
    }

    
    /*
     * true: works with the live environement
     */
    public void setLiveEnv(Boolean liveEnv)
    {
      // The field is a boxed Boolean, so null is a third state distinct from false.
      this.liveEnv = (liveEnv);
    }
    
    /**
     * The ID of the Checkout Session. 
     */
    public String getCheckoutSessionId()
    {
      return this.checkoutSessionId;
    }
    
    /**
     * The ID of the Checkout Session. 
     */
    public void setCheckoutSessionId(String checkoutSessionId)
    {
      this.checkoutSessionId = (checkoutSessionId);
    }
    
      
    /**
     * Reference to the user committing the transaction
     */
    public Long getUserIdId()
    {
      return this.userIdId;
    }
    
    /**
     * Reference to the user committing the transaction
     */
    public void setUserIdId(Long userIdId)
    {
      this.userIdId = (userIdId);
    }
    
    /**
     * The name of the user initiating the stripe transaction. 
     */
    public String getUserName()
    {
      return this.userName;
    }

    /**
     * The name of the user initiating the stripe transaction. 
     */
    public void setUserName(String userName)
    {
      this.userName = (userName);
    }

    
    
    /**
     * The payment status. 
     */
    public String getPaymentStatus()
    {
      return this.paymentStatus;
    }
    
    /**
     * The payment status. 
     */
    public void setPaymentStatus(String paymentStatus)
    {
      this.paymentStatus = (paymentStatus);
    }
  
    
    /**
     * Whether order fulfillment was succesful or not.
     */
    public Boolean getFulfilled()
    {
      // May return null when fulfilment was never recorded, so unboxing the result in a condition
      // throws NullPointerException.
      return this.fulfilled;
    }
    
    /**
     * Whether order fulfillment was succesful or not.
     */
    public void setFulfilled(Boolean fulfilled)
    {
      this.fulfilled = (fulfilled);
    }
    
    /**
     * The date when fulfillment ended. 
     */
    public void setDateFulfilled(java.util.Date dateFulfilled)
    {
      this.dateFulfilled = (dateFulfilled);
    }
     
    /**
     * stripe payment type associated to this payment
     */
    public Long getPaymentType() {
		// May be null when no payment type was set.
		return paymentType;
	}
    
    /**
     * stripe payment type associated to this payment
     */
	public void setPaymentType(Long paymentType) {
		this.paymentType = paymentType;
	}

   
	/**
     * The checkout status. 
     */
    public void setCheckoutStatus(String checkoutStatus)
    {
      this.checkoutStatus = (checkoutStatus);
    }
    
    
    /**
     * ID of the PaymentIntent associated with this session, if any.
     */
    public void setPaymentIntentId(String paymentIntentId)
    {
      this.paymentIntentId = (paymentIntentId);
    }
   
    
    /**
     * PaymentIntent status
     */
    public String getPaymentIntStatus(){
    	return this.paymentIntStatus;
    }
    
    /**
     * PaymentIntent status
     */
    public void setPaymentIntStatus(String paymentIntStatus){
    	 // Stored independently of paymentStatus and checkoutStatus; nothing in this class keeps
    	 // the three status strings consistent.
    	 this.paymentIntStatus = paymentIntStatus;
    }
    
    
    /**
     * Payment method used
     */
    public void setPaymentMethodUsed(String paymentMethodUsed)
    {
      this.paymentMethodUsed = (paymentMethodUsed);
    }
    
    
    /**
     * Customer email
     */
    public void setCustomerEmail(String customerEmail)
    {
      this.customerEmail = (customerEmail);
    }
    
    
    /**
     * Customer name
     */
    public void setCustomerName(String customerName)
    {
      this.customerName = (customerName);
    }
    
    
    /**
     * Customer phone
     */
    public void setCustomerPhone(String customerPhone)
    {
      this.customerPhone = (customerPhone);
    }
    
    
    /**
     * Customer city
     */
    public void setCustomerCity(String customerCity)
    {
      this.customerCity = (customerCity);
    }
    
    
    /**
     * Customer country
     */
    public void setCustomerCountry(String customerCountry)
    {
      this.customerCountry = (customerCountry);
    }
    
    
    /**
     * Customer address line 1
     */
    public void setCustomerAddrLine1(String customerAddrLine1)
    {
      this.customerAddrLine1 = (customerAddrLine1);
    }
    
    
    /**
     * Customer address line 2
     */
    public void setCustomerAddrLine2(String customerAddrLine2)
    {
      this.customerAddrLine2 = (customerAddrLine2);
    }
    
    
    /**
     * Customer postal code
     */
    public void setCustomerPostalCode(String customerPostalCode)
    {
      this.customerPostalCode = (customerPostalCode);
    }
    
    
    
    /**
     * Customer state
     */
    public void setCustomerState(String customerState)
    {
      this.customerState = (customerState);
    }   
}
