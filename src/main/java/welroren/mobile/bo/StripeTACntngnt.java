/*
 * Holds, as an Entity linked to a Stripe transaction through stripeTAId, an organization id,
 * German and English titles, a price amount with its currency, counts per kind of simple, advanced
 * and qualified signature and seal, remote signature, identification and SMS, and a matching set
 * of unlimited flags. defAttributes hands the Entity base class a fixed list of attribute names.
 * That list mixes field names with the name and description attributes. The entity name is
 * redirected into name6 through overridden getName and setName, while description6 sits behind
 * getDescription2 and setDescription2. Every value is boxed, so any of them reads null until it is
 * set.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/** Entity class for stripe payment information cntngnt
 */
public class StripeTACntngnt extends Entity
{
	
	/**
	 * A serialized stream written with another value fails to deserialize with
	 * InvalidClassException, so change this only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 20241212001L;

	/**
	 * Owning organization, named first in attributeNames and read through getOrgId.
	 */
	protected Long orgId;
	
	/**
	 * Id of the related Stripe transaction, held as a plain Long, so no StripeTA object is kept
	 * here.
	 */
	protected Long stripeTAId;
	
    /**
     * Each title is stored and returned as given, and neither getter falls back to the other
     * language when its own title is null.
     */
    protected String titleGerman;
	protected String titleEnglish;
	/**
	 * Holds the Entity name: getName and setName are overridden to use this field, so the "name"
	 * attribute in attributeNames reads and writes name6.
	 */
	protected String name6;
	/**
	 * A whole Long with no unit of its own; the currency that gives it meaning is kept in
	 * priceCurrency.
	 */
	protected java.lang.Long priceAmount;
	/**
	 * Of the three plain ...Id fields, only this one is named in attributeNames and has a getter;
	 * advancedSealId and qualifiedSigId have setters alone.
	 */
	protected Long qualifiedSealId;
	protected Long advancedSealId;
	protected Long qualifiedSigId;
	/**
	 * This field, ulAdvancedSealId and the Long ul...Id fields from ulIdentificationId to ulRmtId
	 * each have only a setter, and none of them is named in attributeNames.
	 */
	protected java.lang.Long ulSimpleSigId;
	protected java.lang.Long ulAdvancedSealId;
	/**
	 * Unlike the Long ul...Id fields around it, this one is a Boolean, and it is the only one of
	 * them named in attributeNames and given a getter.
	 */
	protected Boolean ulQualifiedSealId;
	protected java.lang.Long ulIdentificationId;
	protected java.lang.Long ulSmsId;
	protected java.lang.Long ulPriceAmountId;
	protected java.lang.Long ulQualifiedRmtSealId;
	protected java.lang.Long ulRmtId;
	/**
	 * Counts copied from the template (CntngntTemplate.simpleSig ... sms).
	 */
	protected Long simpleSig;
	/**
	 * Each count pairs with a ul flag of the same stem, and nothing here keeps a count and its
	 * flag consistent with each other.
	 */
	protected Long advancedSig;
	protected Long advancedSeal;
	protected Long qualifiedSig;
	protected Long qualifiedSeal;
	protected Long simpleRmtSig;
	protected Long advancedRmtSig;
	protected Long qualifiedRmtSig;
	protected Long qualifiedRmtSeal;
	protected Long identification;
	/**
	 * Boxed flag: null is distinct from false, so unboxing an unset flag throws
	 * NullPointerException.
	 */
	protected Boolean fulfilledToUser;
	protected Long sms;
	/**
	 * Unlimited flags copied from the template (CntngntTemplate.ulSimpleSig ... ulSms).
	 */
	protected Boolean ulSimpleSig;
	/**
	 * Every flag from ulSimpleSig to ulSms has a getter and a setter and is named in
	 * attributeNames.
	 */
	protected Boolean ulAdvancedSig;
	protected Boolean ulAdvancedSeal;
	protected Boolean ulQualifiedSig;
	protected Boolean ulQualifiedSeal;
	protected Boolean ulSimpleRmtSig;
	protected Boolean ulAdvancedRmtSig;
	protected Boolean ulQualifiedRmtSig;
	protected Boolean ulQualifiedRmtSeal;
	protected Boolean ulIdentification;
	protected Boolean ulSms;
	/**
	 * A second description text, reached only through getDescription2 and setDescription2; no code
	 * here ties the "description" attribute name to this field.
	 */
	protected String description6;
	/**
	 * Has a getter and a setter but, unlike priceAmount, is not named in attributeNames.
	 */
	protected java.lang.Long ulPriceAmount;
	/**
	 * Currency text that goes with priceAmount; it is named in attributeNames.
	 */
	protected java.lang.String priceCurrency;
	
 
    /**
     * These are attribute names, not field names. The "name" attribute is served by getName and
     * setName, which read and write name6. The "description" attribute is served by the inherited
     * getDescription and setDescription (the contingent's admin, set by updateContingent).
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
    		"ulSms",
    		"description"
    	};
    
    
    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the attribute list seen by every instance of this class.
     */
    @Override
    public String[] defAttributes()
    {
    	return attributeNames;
    }
    
    public void setOrgId(Long orgId)
    {
      this.orgId = (orgId);
    }
    
    /**
     * Returns name6 in place of any inherited name, so this is null until setName has been called.
     */
    @Override
    public java.lang.String getName() {
      return name6;
    }
  
    /**
     * Stores the value only in name6, and getName returns that same value.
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
  
    
    /**
     * Takes a Boolean to match its field, unlike the other ul...Id setters, which take Long.
     */
    public void setUlQualifiedSealId(Boolean ulQualifiedSealId)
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
   
    
    public void setSimpleSig(Long simpleSig)
    {
      this.simpleSig = (simpleSig);
    }
    
    
    public void setAdvancedSig(Long advancedSig)
    {
      this.advancedSig = (advancedSig);
    }
  
    
    public void setAdvancedSeal(Long advancedSeal)
    {
      this.advancedSeal = (advancedSeal);
    }
    
    
    public void setQualifiedSig(Long qualifiedSig)
    {
      this.qualifiedSig = (qualifiedSig);
    }
    
    
    public void setQualifiedSeal(Long qualifiedSeal)
    {
      this.qualifiedSeal = (qualifiedSeal);
    }
   
    
    public void setSimpleRmtSig(Long simpleRmtSig)
    {
      this.simpleRmtSig = (simpleRmtSig);
    }
    
    
    public void setAdvancedRmtSig(Long advancedRmtSig)
    {
      this.advancedRmtSig = (advancedRmtSig);
    }
 
    
    public void setQualifiedRmtSig(Long qualifiedRmtSig)
    {
      this.qualifiedRmtSig = (qualifiedRmtSig);
    }
    
    
    public void setQualifiedRmtSeal(Long qualifiedRmtSeal)
    {
      this.qualifiedRmtSeal = (qualifiedRmtSeal);
    }
  
    
    public void setIdentification(Long identification)
    {
      this.identification = (identification);
    }
    
    
    /**
     * Accepts null, which leaves the flag unset rather than false.
     */
    public void setFulfilledToUser(Boolean fulfilledToUser)
    {
      this.fulfilledToUser = (fulfilledToUser);
    }
    
    
    public void setSms(Long sms)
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
      // Reads description6, which is kept apart from the value of getDescription.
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

    public void setPriceCurrency(java.lang.String priceCurrency)
    {
      this.priceCurrency = priceCurrency;
    }
    

    public Long getOrgId()
    {
      return orgId;
    }

    public Long getStripeTAId()
    {
      return stripeTAId;
    }

    /**
     * Returns the bare amount; read getPriceCurrency alongside it to know its unit.
     */
    public Long getPriceAmount()
    {
      return priceAmount;
    }

    public java.lang.String getPriceCurrency()
    {
      return priceCurrency;
    }

    public Long getQualifiedSealId()
    {
      return qualifiedSealId;
    }

    public Long getSimpleSig()
    {
      return simpleSig;
    }

    public Long getAdvancedSig()
    {
      return advancedSig;
    }

    public Long getAdvancedSeal()
    {
      return advancedSeal;
    }

    public Long getQualifiedSig()
    {
      return qualifiedSig;
    }

    public Long getQualifiedSeal()
    {
      return qualifiedSeal;
    }

    public Long getSimpleRmtSig()
    {
      return simpleRmtSig;
    }

    public Long getAdvancedRmtSig()
    {
      return advancedRmtSig;
    }

    public Long getQualifiedRmtSig()
    {
      return qualifiedRmtSig;
    }

    public Long getQualifiedRmtSeal()
    {
      return qualifiedRmtSeal;
    }

    public Long getIdentification()
    {
      return identification;
    }

    public Long getSms()
    {
      return sms;
    }

    public Boolean getFulfilledToUser()
    {
      return fulfilledToUser;
    }

    /**
     * Returns a Boolean, unlike the Long returned by getQualifiedSealId, because the field it
     * reads is a Boolean.
     */
    public Boolean getUlQualifiedSealId()
    {
      return ulQualifiedSealId;
    }

    public Boolean getUlSimpleSig()
    {
      return ulSimpleSig;
    }

    public void setUlSimpleSig(Boolean ulSimpleSig)
    {
      this.ulSimpleSig = ulSimpleSig;
    }

    public Boolean getUlAdvancedSig()
    {
      return ulAdvancedSig;
    }

    public void setUlAdvancedSig(Boolean ulAdvancedSig)
    {
      this.ulAdvancedSig = ulAdvancedSig;
    }

    public Boolean getUlAdvancedSeal()
    {
      return ulAdvancedSeal;
    }

    public void setUlAdvancedSeal(Boolean ulAdvancedSeal)
    {
      this.ulAdvancedSeal = ulAdvancedSeal;
    }

    public Boolean getUlQualifiedSig()
    {
      return ulQualifiedSig;
    }

    public void setUlQualifiedSig(Boolean ulQualifiedSig)
    {
      this.ulQualifiedSig = ulQualifiedSig;
    }

    public Boolean getUlQualifiedSeal()
    {
      return ulQualifiedSeal;
    }

    public void setUlQualifiedSeal(Boolean ulQualifiedSeal)
    {
      this.ulQualifiedSeal = ulQualifiedSeal;
    }

    public Boolean getUlSimpleRmtSig()
    {
      return ulSimpleRmtSig;
    }

    public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig)
    {
      this.ulSimpleRmtSig = ulSimpleRmtSig;
    }

    public Boolean getUlAdvancedRmtSig()
    {
      return ulAdvancedRmtSig;
    }

    public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig)
    {
      this.ulAdvancedRmtSig = ulAdvancedRmtSig;
    }

    public Boolean getUlQualifiedRmtSig()
    {
      return ulQualifiedRmtSig;
    }

    public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig)
    {
      this.ulQualifiedRmtSig = ulQualifiedRmtSig;
    }

    public Boolean getUlQualifiedRmtSeal()
    {
      return ulQualifiedRmtSeal;
    }

    public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal)
    {
      this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
    }

    public Boolean getUlIdentification()
    {
      return ulIdentification;
    }

    public void setUlIdentification(Boolean ulIdentification)
    {
      this.ulIdentification = ulIdentification;
    }

    public Boolean getUlSms()
    {
      return ulSms;
    }

    /**
     * Setting ulSms leaves the sms count untouched, because the two values are stored
     * independently.
     */
    public void setUlSms(Boolean ulSms)
    {
      this.ulSms = ulSms;
    }

}
