/*
 * Carries the settings that decide whether a signature annotation shows the date, the name and a
 * reason, plus the reason text and the annotation id they belong to. validate allows a null reason
 * but caps a present one at 255 characters, and requires the annotation id and all three Boolean
 * flags.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Business object holding the display options (date, name, reason) of a signature annotation.
 *
 */
public class WfPfAnnotOptions extends BusinessObject {
	private static final long serialVersionUID = 20240619001L;

	private Long sigAnnotationId;
	private Boolean showDate;
	private Boolean showName;
	private Boolean showReason;
	private String reason;
	
	/**
	 * defAttributes hands out this shared array unchanged for every instance.
	 */
	private static final String[] attributeNames = { 
		"sigAnnotationID", "showDate", "showName", "showReason", "reason"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		// The length check runs first, so an over-long reason is reported even if required fields
		// are also missing, and a null reason skips it entirely. A reason of 255 characters
		// passes; one of 256 fails with TOO_LONG, and the limit 255 is passed along with it.
		String s = getReason();
		if(s!=null&&s.length()>255)
			throw new MaxLengthException(this, "Reason", BoErrorType.TOO_LONG, 255);
		// The flags are Boolean wrappers, so each must be set explicitly to true or false; null is
		// rejected. Missing values are reported in this order: sigAnnotationID, showName,
		// showDate, showReason.
		if(getSigAnnotationId() == null) throw new MaxLengthException(this, "sigAnnotationID", BoErrorType.REQUIRED);
		if(getShowName() == null) throw new MaxLengthException(this, "showName", BoErrorType.REQUIRED);
		if(getShowDate() == null) throw new MaxLengthException(this, "showDate", BoErrorType.REQUIRED);
		if(getShowReason() == null) throw new MaxLengthException(this, "showReason", BoErrorType.REQUIRED);
	}
	public Long getSigAnnotationId() {
		return sigAnnotationId;
	}
	public void setSigAnnotationId(Long sigAnnotationId) {
		this.sigAnnotationId = sigAnnotationId;
	}
	public Boolean getShowName() {
		return showName;
	}
	public void setShowName(Boolean showName) {
		this.showName = showName;
	}
	public Boolean getShowDate() {
		return showDate;
	}
	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}
	public Boolean getShowReason() {
		return showReason;
	}
	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
}
