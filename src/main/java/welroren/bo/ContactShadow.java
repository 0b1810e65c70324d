/*
 * Extends Contact with shadow values: the id of the contact it refers to, an action type, a
 * creator, a creation date, an org id and a SecSignID. validate runs Contact's checks first and
 * then requires five of these values. defAttributes builds the list of five shadow column names
 * followed by Contact's own, once, and caches it in a static field. The four shadow-prefixed
 * columns have accessors that read and write the same fields as the plain accessors, so either
 * pair can fill the object.
 */
package welroren.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.MaxLengthException;

public class ContactShadow extends Contact {
  
	private static final long serialVersionUID = 20230505001L;
	private static final String[] shadowAttributeNames = new String[] {"shadowCreatedBy", "shadowDateCreated", "shadowActionType", "shadowOrgId", "contactID"};
	/**
	 * Null until the first defAttributes call; after that, every call on any instance returns this
	 * same array.
	 */
	private static String[] allAttributeNames = null;
		
	private Long contactId;
	private Integer actionType;
	private Long createdBy;
	private Date dateCreated;
	private Long orgId2;
	/**
	 * Not among the attribute names and not checked by validate.
	 */
	private SecSignID secSignId;

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  /**
   * The id column is contactID, which is also the last entry in shadowAttributeNames.
   */
  @Override
  public String getIdName() {
    return "contactID";
  }
  
  @Override
  public void validate() throws MaxLengthException {
    // Contact's checks run first, so an inherited error is reported before any missing shadow
    // value; the shadow checks then stop at the first null, in the order contact id, action type,
    // creator, date, org id.
    super.validate();
    if (getContactId() == null) {
      throw new MaxLengthException(this, "contactId", BoErrorType.REQUIRED);
    }
    if (getActionType() == null) {
      throw new MaxLengthException(this, "shadowActionType", BoErrorType.REQUIRED);
    }
    if (getCreatedBy() == null) {
      throw new MaxLengthException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
    }
    if (getDateCreated() == null) {
      throw new MaxLengthException(this, "shadowDateCreated", BoErrorType.REQUIRED);
    }
    if (getOrgId2() == null) {
      throw new MaxLengthException(this, "shadowOrgId", BoErrorType.REQUIRED);
    }
  }

	/**
	 * If Contact returns n names, the result has 5 + n entries, with the shadow names at index 0
	 * to 4.
	 */
	@Override
	public String[] defAttributes() {
		if (allAttributeNames == null) {
			allAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
                              .toArray(String[]::new);
		}
		return allAttributeNames;
	}

  public SecSignID getSecSignId() {
    return secSignId;
  }
  
  public void setSecSignId(SecSignID secSignId) {
    this.secSignId = secSignId;
  }
  
  public Long getContactId() {
    return contactId;
  }
  
  public void setContactId(Long contactId) {
    this.contactId = contactId;
  }
  
  public Integer getActionType() {
    return actionType;
  }
  
  public void setActionType(Integer actionType) {
    this.actionType = actionType;
  }
  
  public Long getCreatedBy() {
    return createdBy;
  }
  
  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }
  
  public Date getDateCreated() {
    return dateCreated;
  }
  
  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }
  
  // The columns of the shadow fields are named shadow*; these accessors map them onto the fields.

  public Long getShadowCreatedBy() {
    return createdBy;
  }

  public void setShadowCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public Date getShadowDateCreated() {
    return dateCreated;
  }

  public void setShadowDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  public Integer getShadowActionType() {
    return actionType;
  }

  public void setShadowActionType(Integer actionType) {
    this.actionType = actionType;
  }

  public Long getShadowOrgId() {
    return orgId2;
  }

  /**
   * Writes the same orgId2 field as setOrgId2, which validate reads through getOrgId2, so
   * whichever of the two is called last wins.
   */
  public void setShadowOrgId(Long orgId) {
    this.orgId2 = orgId;
  }

  public Long getOrgId2() {
    return orgId2;
  }
  
  public void setOrgId2(Long orgId2) {
    this.orgId2 = orgId2;
  }
  
}
