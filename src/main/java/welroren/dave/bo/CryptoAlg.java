/*
 * Describes a cryptographic algorithm by OID and bit length, with three cut-off dates, for the
 * inherited Entity handling. The name is not a field of this class: the "name" attribute and
 * getName come from the superclass. validate checks both name and oid.
 */
package welroren.dave.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A cryptographic algorithm (by OID and bit length) and until when it may be used and counts as
 * evidence.
 */
public class CryptoAlg extends Entity {
	private static final long serialVersionUID = 20261217124L;

	/**
	 * "name" is listed although no name field is declared here, so it refers to the inherited one.
	 */
	private static final String[] attributeNames = {
		"name",
		"oid",
		"bitLength",
		"toBeUsedUntil",
		"toBeUsedUntilTrSrv",
		"evidenceValueUntil",
	};

	private String oid;
	private Integer bitLength;
	/**
	 * None of the three dates is checked in validate, so any of them may be null.
	 */
	private Date toBeUsedUntil;
	private Date toBeUsedUntilTrSrv;
	private Date evidenceValueUntil;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Both strings are checked against the same 255-character limit after the inherited
		// checks.
		checkRequiredLength("name", getName(), 255);
		checkRequiredLength("oid", getOid(), 255);
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public Integer getBitLength() {
		return bitLength;
	}

	public void setBitLength(Integer bitLength) {
		this.bitLength = bitLength;
	}

	public Date getToBeUsedUntil() {
		return toBeUsedUntil;
	}

	public void setToBeUsedUntil(Date toBeUsedUntil) {
		this.toBeUsedUntil = toBeUsedUntil;
	}

	public Date getToBeUsedUntilTrSrv() {
		return toBeUsedUntilTrSrv;
	}

	public void setToBeUsedUntilTrSrv(Date toBeUsedUntilTrSrv) {
		this.toBeUsedUntilTrSrv = toBeUsedUntilTrSrv;
	}

	public Date getEvidenceValueUntil() {
		return evidenceValueUntil;
	}

	public void setEvidenceValueUntil(Date evidenceValueUntil) {
		this.evidenceValueUntil = evidenceValueUntil;
	}
}
