/*
 * Holds a counter for a SigDocHashTypeId and a licence since DateReset, keyed by the pair
 * SigDocHashTypeId and DateReset. All four attributes are required and are checked in
 * attribute-list order without the inherited validate. The class has getters but no setters and
 * reports neither simple nor general identity.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class HashCount extends BusinessObject {
	private static final long serialVersionUID = 20191209001L;
	private Long sigDocHashTypeId;
	private Integer counter;
	private java.util.Date dateReset;
	private Long licenceId;
	
	private static final String[] attributeNames = 
		new String[] {	
				"SigDocHashTypeId","Counter","DateReset","LicenceId"
		};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	
	@Override
	public String getIdName() {
		return "SigDocHashTypeId,DateReset";
	}
	
	/**
	 * Each null throws REQUIRED under its capitalised attribute name, and a Counter of zero
	 * passes.
	 */
	@Override
	public void validate() throws MaxLengthException {
		if (getSigDocHashTypeId() == null) {
			throw new MaxLengthException(this, "SigDocHashTypeId", BoErrorType.REQUIRED);
		}
		if (getCounter() == null) {
			throw new MaxLengthException(this, "Counter", BoErrorType.REQUIRED);
		}
		if (getDateReset() == null) {
			throw new MaxLengthException(this, "DateReset", BoErrorType.REQUIRED);
		}
		if (getLicenceId() == null) {
			throw new MaxLengthException(this, "LicenceId", BoErrorType.REQUIRED);
		}
	}
	
	public Long getSigDocHashTypeId() {
		return sigDocHashTypeId;
	}
	
	public Integer getCounter() {
		return counter;
	}

	public java.util.Date getDateReset() {
		return dateReset;
	}
	
	public Long getLicenceId() {
		return licenceId;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}
}
