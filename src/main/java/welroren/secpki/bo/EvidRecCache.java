/*
 * Caches one evidence record as bytes under the inherited id, which getCacheId and setCacheId read
 * and write. validate skips the inherited checks and requires the record and the inherited
 * creation date, in that order.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EvidRecCache extends BusinessObject {
	private static final long serialVersionUID = 100003L;
	private byte[] evidenceRecord;
	
	private static final String[] attributeNames = 
		new String[] {	
				"EvidenceRecord", "DateCreated"
		};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		if (getEvidenceRecord() == null) {
			throw new MaxLengthException(this, "EvidenceRecord", BoErrorType.REQUIRED);
		}
		if (getCreatedDate() == null) {
			throw new MaxLengthException(this, "DateCreated", BoErrorType.REQUIRED);
		}
	}
	
	public Long getCacheId() {
		return getId();
	}
	/**
	 * Writes the inherited id through setId; unlike the other id aliases in this package, it is
	 * not deprecated.
	 */
	public void setCacheId(Long id) {
		setId(id);
	}

	public byte[] getEvidenceRecord() {
		return evidenceRecord;
	}

	public void setEvidenceRecord(byte[] evidenceRecord) {
		this.evidenceRecord = evidenceRecord;
	}
}
