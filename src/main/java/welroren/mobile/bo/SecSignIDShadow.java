/*
 * Extends a SecSign ID record with shadow metadata: the ID it refers to, an action type, who
 * created it and when, plus an optional new user name that marks a rename. Validation layers the
 * shadow's required fields on top of the inherited account checks. The attribute list is the five
 * shadow names followed by the inherited ones.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import welroren.bo.BoErrorType;
import welroren.secsignerext.MaxLengthException;

public class SecSignIDShadow extends SecSignID
{
	private static final long serialVersionUID = 20190114001L;
	private static final String[] shadowAttributeNames = {
		  "shadowCreatedBy", 
		  "shadowDateCreated",
		  "shadowActionType", 
		  "secSignIdId",
		  "newUserName"
	};
	/**
	 * Built lazily on the first defAttributes call and then reused by every instance. With the
	 * current lists it holds 5 + 33 = 38 names.
	 */
	private static String [] allAttributeNames = null;
	  
	//shadow attributes	
	private Long secSignIdId;
	private Integer shadowActionType;	
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	/**
	 * Holds a reference to a SecSignID object alongside the shadow's values. It is not one of the
	 * listed attribute names.
	 */
	private SecSignID secSignID;
	private String newUserName;
			
	@Override
	public boolean isSimpleIdentifiable()
	{
		return(false);
	}

	public String getIdName()
	{
		 return("secSignIdId");
	}

	/**
	 * Calls the inherited validate first, so a missing user name or orgId is reported before any
	 * missing shadow field.
	 */
	@Override
	public void validate() throws MaxLengthException
	{
		super.validate();
		
		if (this.getSecSignIdId() == null)
			throw new MaxLengthException(this, "secSignIdId", BoErrorType.REQUIRED);		

		if (this.getShadowActionType() == null)
			throw new MaxLengthException(this, "shadowActionType", BoErrorType.REQUIRED);

		if (this.getShadowCreatedBy() == null)
			throw new MaxLengthException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
						
		if (this.getShadowDateCreated() == null)
			throw new MaxLengthException(this, "shadowDateCreated", BoErrorType.REQUIRED);		
	}
	

	public String[] defAttributes() 
	{
		// Shadow names come first, so index 0 is "shadowCreatedBy" and the inherited "UserName"
		// sits at index 5.
		if (allAttributeNames == null)
		  allAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes())).toArray(String[]::new);

		return allAttributeNames;
	}


	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Integer getShadowActionType()
	{
		return shadowActionType;
	}
	
	public void setShadowActionType(Integer shadowActionType) 
	{
    	this.shadowActionType = shadowActionType;
  	}

	public Long getShadowCreatedBy()
	{
		return shadowCreatedBy;
	}
	
	public void setShadowCreatedBy(Long shadowCreatedBy)
	{
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public SecSignID getSecSignID() {
		return secSignID;
	}

	public void setSecSignID(SecSignID secSignID) {
		this.secSignID = secSignID;
	}

	/** The user name a pending migration renames the SecSign ID to; null for other changes. */
	public String getNewUserName() {
		return newUserName;
	}

	public void setNewUserName(String newUserName) {
		this.newUserName = newUserName;
	}

	/**
	 * True for any non-null newUserName, whatever its content.
	 */
	public boolean isMigration() {
		return newUserName != null;
	}
}
