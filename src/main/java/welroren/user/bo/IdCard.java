/*
 * Stores one identity document of a person: its type id, number, issuing authority and issue and
 * expiry dates. validate requires the person id and limits the two text fields.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An identity document of a person.
 */
public class IdCard extends Entity {
	private static final long serialVersionUID = 20261217040L;

	private static final String[] attributeNames = {
		"personId",
		"idCardTypeId",
		"idCardNumber",
		"issuingAuthority",
		"issueDate",
		"expiryDate",
	};

	private Long personId;
	/**
	 * The document type is only a numeric id; validate does not require it.
	 */
	private Long idCardTypeId;
	private String idCardNumber;
	private String issuingAuthority;
	private Date issueDate;
	/**
	 * Both dates are mutable Date objects held by reference, so a caller changing the Date after
	 * setting it changes this card too.
	 */
	private Date expiryDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Only personId is required; the number is capped at 100 and the authority at 255
		// characters, while idCardTypeId and both dates pass unchecked and are never compared with
		// each other.
		super.validate();
		checkNotNull("personId", getPersonId());
		checkMaxLength("idCardNumber", getIdCardNumber(), 100);
		checkMaxLength("issuingAuthority", getIssuingAuthority(), 255);
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getIdCardTypeId() {
		return idCardTypeId;
	}

	public void setIdCardTypeId(Long idCardTypeId) {
		this.idCardTypeId = idCardTypeId;
	}

	public String getIdCardNumber() {
		return idCardNumber;
	}

	public void setIdCardNumber(String idCardNumber) {
		this.idCardNumber = idCardNumber;
	}

	public String getIssuingAuthority() {
		return issuingAuthority;
	}

	public void setIssuingAuthority(String issuingAuthority) {
		this.issuingAuthority = issuingAuthority;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
