/*
 * Stores, per organisation, how one alert type is mailed: recipients, CC list, subject and alert
 * text. setOrg keeps org and orgId together, defAttributes names the attributes, and validate
 * bounds the text lengths after the inherited checks.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * The mail settings of an alert type for an organization.
 */
public class AlertAdmin extends BusinessObject
{
	private static final long serialVersionUID = 100013L;

	//@formatter:off
	private static final String[] attributeNames = {
	        "alertTypeId", 
			"orgId",     
			"mailTo",    
			"mailCC",  
			"mailSubject",
			"alertText"
	};
	//@formatter:on
	
    private Long alertTypeId;
    
    private String orgName;

	private Long orgId;
    
    private String mailTo;
    
    /**
     * Listed as mailCC in attributeNames, and validate reports it under that name.
     */
    private String mailCc;
    
    private String mailSubject;
    
    private String alertText;
    
    private Org org;

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    public Long getAlertTypeId() {
        return alertTypeId;
    }

    public void setAlertTypeId(Long alertTypeId) {
        this.alertTypeId = alertTypeId;
    }
    
    public String getOrgName() {
        return orgName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailCc() {
        return mailCc;
    }

    public void setMailCc(String mailCc) {
        this.mailCc = mailCc;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getAlertText() {
        return alertText;
    }

    public void setAlertText(String alertText) {
        this.alertText = alertText;
    }

    public void setOrg(Org org)
    {
        this.org = org;
        // Copies the org's id so that orgId follows org, and a null org clears it; a later
        // setOrgId call changes only the id and leaves org pointing at the old object.
        setOrgId(org != null ? org.getId() : null);
    }
    
    /** {@inheritDoc} */
	@Override
	public void validate()
	    throws MaxLengthException
	{
        // Runs the inherited checks first, so their errors come before any length error here.
        super.validate();
        
        String mailTo = getMailTo();
        // Each text field is optional and checked on its own; the first over-long one throws. For
        // example, a 513-char mailTo fails while one of 512 passes.
        if (mailTo != null && mailTo.length() > 512) {
            throw new MaxLengthException(this, "mailTo", BoErrorType.TOO_LONG);
        }
        
        String mailCc = getMailCc();
        if (mailCc != null && mailCc.length() > 512) {
            throw new MaxLengthException(this, "mailCC", BoErrorType.TOO_LONG);
        }
        
        String mailSubject = getMailSubject();
        if (mailSubject != null && mailSubject.length() > 512) {
            throw new MaxLengthException(this, "mailSubject", BoErrorType.TOO_LONG);
        }
        
        String alertText = getAlertText();
        // alertText allows 1024 chars, twice the limit of the mail fields.
        if (alertText != null && alertText.length() > 1024) {
            throw new MaxLengthException(this, "alertText", BoErrorType.TOO_LONG);
        }
	}
	
}
