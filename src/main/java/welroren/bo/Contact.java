/*
 * Holds a postal and telephone contact that can belong to a person or to an organisation, with a
 * required contact type and an optional country. setPerson keeps person and personId in step,
 * toString prefers the org and then the person, and validate checks the contact type and the
 * limits of the text fields. countryCode, countryName, displayName and comment are not among the
 * attribute names.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;
import welroren.user.bo.Person;

public class Contact extends Entity {

	private static final long serialVersionUID = 201903290001L;

	protected String co;

	protected String address1;

	protected String address2;

	protected String zipCode;

	protected String city;

	protected String telNr;

	protected String state;

	// optional
	protected Long personId;
	/**
	 * Set by setPerson together with personId; setPersonId alone leaves this reference unchanged.
	 */
	protected Person person;
	
	// optional
	protected Long orgId;
	/**
	 * Read only by toString, where it wins over person.
	 */
	protected Org org;
	
	// required
	protected Long contactTypeId;

	protected Long countryId;

	/**
	 * Not in attributeNames, like comment.
	 */
	private String displayName;

	// optional
	private String comment;

	/** Code and name of the country of countryId, filled in when read; not stored. */
	private String countryCode;
	private String countryName;
	
	//@formatter:off
    private static final String[] attributeNames = {
            "personID",
            "orgID",
            "contactTypeId",
            "co",
            "address1",
            "address2",
            "zipCode",
            "city",
            "telNr",
            "countryID",
            "state"
    };
    //@formatter:on

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

	public String getCo() {
		return co;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getTelNr() {
		return telNr;
	}

	public String getState() {
		return state;
	}

	public Long getPersonId() {
		return personId;
	}

	public Person getPerson() {
		return person;
	}

	public Long getCountryId() {
		return countryId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getComment() {
		return comment;
	}

	public void setPerson(Person person) {
		this.person = person;
		if(this.person != null) {
			// personId follows the person's id and a null person clears it, so the two agree after
			// this call.
			personId = person.getId();
		}
		else {
			personId = null;
		}
	}
	
	public Long getOrgId() {
		return this.orgId;
	}
	
	public Long getContactTypeId() {
		return this.contactTypeId;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setTelNr(String telNr) {
		this.telNr = telNr;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Changes only the id; person keeps whatever setPerson last set.
	 */
	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public void setContactTypeId(Long contactTypeId) {
		this.contactTypeId = contactTypeId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** {@inheritDoc} */
    @Override
    public void validate()
        throws MaxLengthException
    {
        // The inherited checks run first, then contactTypeId, the only field required here, then
        // the length limits.
        super.validate();
        
        if(getContactTypeId() == null) {
            throw new MaxLengthException(this, "contactTypeId", BoErrorType.REQUIRED);
        }
        
        // The argument order is value, attribute name, limit, unlike the name-first helpers in the
        // mail classes. The limits run from 20 for zipCode to 255 for co, and each field is
        // checked in turn.
        checkByteLength(getCo(), "co", 255);
        checkByteLength(getAddress1(), "address1", 100);
        checkByteLength(getAddress2(), "address2", 100);
        checkByteLength(getZipCode(), "zipCode", 20);
        checkByteLength(getCity(), "city", 100);
        checkByteLength(getTelNr(), "telNr", 40);
        checkByteLength(getState(), "state", 100);
        
    }
    
    /** {@inheritDoc} */
    @Override
	public String toString(){
    	// An org wins over a person: a contact with both prints the org, and one with neither
    	// falls back to the inherited toString.
    	if(org != null)
    		return org.toString();
    	if(person != null)
    		return person.toString();
    	
    	return super.toString();
	}
	
}
