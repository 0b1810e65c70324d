package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/** Entity class for stripe payment information cntngnt
 */
public class StripeTACntngnt extends Entity
{
	
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 20241212001L;

	protected Long orgId;
	
	/**
	 * Refers to the owning StripeTA by id only; this class never loads that entity.
	 */
	protected Long stripeTAId;
	
    protected String titleGerman;
	protected String titleEnglish;
	protected String name6;
	/**
	 * priceAmount, ulPriceAmount and ulPriceAmountId are separate fields, and setting one never
	 * changes the others.
	 */
	protected java.lang.Long priceAmount;
	protected Long qualifiedSealId;
	protected Long advancedSealId;
	protected Long qualifiedSigId;
	protected java.lang.Long ulSimpleSigId;
	protected java.lang.Long ulAdvancedSealId;
	protected java.lang.Long ulQualifiedSealId;
	protected java.lang.Long ulIdentificationId;
	protected java.lang.Long ulSmsId;
	protected java.lang.Long ulPriceAmountId;
	protected java.lang.Long ulQualifiedRmtSealId;
	protected java.lang.Long ulRmtId;
	/**
	 * Boxed flags: null is distinct from false, so unboxing an unset flag throws
	 * NullPointerException.
	 */
	protected Boolean simpleSig;
	protected Boolean advancedSig;
	protected Boolean advancedSeal;
	protected Boolean qualifiedSig;
	protected Boolean qualifiedSeal;
	protected Boolean simpleRmtSig;
	protected Boolean advancedRmtSig;
	protected Boolean qualifiedRmtSig;
	protected Boolean qualifiedRmtSeal;
	protected Boolean identification;
	protected Boolean fulfilledToUser;
	protected Boolean sms;
	protected String description6;
	protected java.lang.Long ulPriceAmount;
	protected java.lang.String priceCurrency;
	
 
    /**
     * These are attribute names, not field names. The "name" attribute is served by getName and
     * setName, which read and write name6.
     */
    private final static String[] attributeNames = {
    		"orgId", // 0
    		"titleGerman",
    		"titleEnglish",
    		"stripeTAId",
    		"priceCurrency",
    		"priceAmount",
    		"name",
    		"simpleSig",
    		"advancedSig",
    		"advancedSeal",
       		"qualifiedSealId",
    		"qualifiedSig", 
    		"qualifiedSeal",
    		"simpleRmtSig",
    		"advancedRmtSig",
    		"qualifiedRmtSig",
    		"qualifiedRmtSeal",
    		"identification",
    		"fulfilledToUser",
    		"sms",
    		"ulSimpleSig",
    		"ulAdvancedSig",
    		"ulAdvancedSeal",
    		"ulQualifiedSealId",
    		"ulQualifiedSig",
    		"ulQualifiedSeal",
    		"ulSimpleRmtSig",
    		"ulAdvancedRmtSig", 
    		"ulQualifiedRmtSig",
    		"ulQualifiedRmtSeal",
    		"ulIdentification",
    		"ulSms"
    	};
    
    
    @Override
    public String[] defAttributes()
    {
    	// Returns the shared static array itself, so writing into it changes the attribute names
    	// for every instance.
    	return attributeNames;
    }
    
    public void setOrgId(Long orgId)
    {
      this.orgId = (orgId);
    }
    
    /**
     * Overrides the inherited accessor so that the "name" attribute reads name6.
     */
    @Override
    public java.lang.String getName() {
      return name6;
    }
  
    /**
     * Writes name6, the same field that getName reads.
     */
    @Override
    public void setName(java.lang.String name)
    {
      this.name6 = name;
    }
    
    /**
     * price amount
     */
    public void setPriceAmount(java.lang.Long priceAmount)
    {
      this.priceAmount = (priceAmount);
    }
    
    
    public void setQualifiedSealId(Long qualifiedSealId)
    {
      this.qualifiedSealId = (qualifiedSealId);
    }
    
    public void setAdvancedSealId(Long advancedSealId)
    {
      this.advancedSealId = (advancedSealId);
    }
    
    
    public void setQualifiedSigId(Long qualifiedSigId)
    {
      this.qualifiedSigId = (qualifiedSigId);
    }
    
    
    public void setUlSimpleSigId(java.lang.Long ulSimpleSigId)
    {
      this.ulSimpleSigId = (ulSimpleSigId);
    }
    
    
    public void setUlAdvancedSealId(java.lang.Long ulAdvancedSealId)
    {
      this.ulAdvancedSealId = (ulAdvancedSealId);
    }
  
    
    public void setUlQualifiedSealId(java.lang.Long ulQualifiedSealId)
    {
      this.ulQualifiedSealId = (ulQualifiedSealId);
    }
    
    
    public void setUlIdentificationId(java.lang.Long ulIdentificationId)
    {
      this.ulIdentificationId = (ulIdentificationId);
    }
    
    
    public void setUlSmsId(java.lang.Long ulSmsId)
    {
      this.ulSmsId = (ulSmsId);
    }
    
    
    public void setUlPriceAmountId(java.lang.Long ulPriceAmountId)
    {
      this.ulPriceAmountId = (ulPriceAmountId);
    }
    
    
    public void setUlQualifiedRmtSealId(java.lang.Long ulQualifiedRmtSealId)
    {
      this.ulQualifiedRmtSealId = (ulQualifiedRmtSealId);
    }
    
    
    public void setUlRmtId(java.lang.Long ulRmtId)
    {
      this.ulRmtId = (ulRmtId);
    }
   
    
    public void setSimpleSig(Boolean simpleSig)
    {
      this.simpleSig = (simpleSig);
    }
    
    
    public void setAdvancedSig(Boolean advancedSig)
    {
      this.advancedSig = (advancedSig);
    }
  
    
    public void setAdvancedSeal(Boolean advancedSeal)
    {
      this.advancedSeal = (advancedSeal);
    }
    
    
    public void setQualifiedSig(Boolean qualifiedSig)
    {
      this.qualifiedSig = (qualifiedSig);
    }
    
    
    public void setQualifiedSeal(Boolean qualifiedSeal)
    {
      this.qualifiedSeal = (qualifiedSeal);
    }
   
    
    public void setSimpleRmtSig(Boolean simpleRmtSig)
    {
      this.simpleRmtSig = (simpleRmtSig);
    }
    
    
    public void setAdvancedRmtSig(Boolean advancedRmtSig)
    {
      this.advancedRmtSig = (advancedRmtSig);
    }
 
    
    public void setQualifiedRmtSig(Boolean qualifiedRmtSig)
    {
      this.qualifiedRmtSig = (qualifiedRmtSig);
    }
    
    
    public void setQualifiedRmtSeal(Boolean qualifiedRmtSeal)
    {
      this.qualifiedRmtSeal = (qualifiedRmtSeal);
    }
  
    
    public void setIdentification(Boolean identification)
    {
      this.identification = (identification);
    }
    
    
    public void setFulfilledToUser(Boolean fulfilledToUser)
    {
      this.fulfilledToUser = (fulfilledToUser);
    }
    
    
    public void setSms(Boolean sms)
    {
      this.sms = (sms);
    }
    
    
    public void setStripeTAId(Long stripeTAId)
    {
      this.stripeTAId = (stripeTAId);
    }
    
    /**
     * German title
     */
    public String getTitleGerman() {
		return titleGerman;
	}
    /**
     * German title
     */
	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	/**
	 * English title
	 */
	public String getTitleEnglish() {
		return titleEnglish;
	}
	
	/**
	 * English title
	 */
	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}
	
	/**
     *Description. 
     */
    public java.lang.String getDescription2()
    {
      // Backed by description6, the field that setDescription2 writes.
      return this.description6;
    }
  
    /**
     *Description. 
     */
    public void setDescription2(java.lang.String description)
    {
      this.description6 = description;
    }


    public Long getUlPriceAmount()
    {
      return ulPriceAmount;
    }
    

    public void setUlPriceAmount(Long ulPriceAmount)
    {
      this.ulPriceAmount = ulPriceAmount;
    }

    /**
     * Stored as given; it is not checked against priceAmount or ulPriceAmount.
     */
    public void setPriceCurrency(java.lang.String priceCurrency)
    {
      this.priceCurrency = priceCurrency;
    }
    
}
