package welroren.secsignerext;

/**
 * The mail gateway settings of one organisation as last stored: SMTP sign, SMTP signature check,
 * mail admin (relay) and SMTP inbox configuration. The configuration services put fresh values
 * here after each save; the SMTP gateway reads them from here instead of the database.
 */
public class OrgContext {

	private final Long orgId;
	private volatile SmtpSignConfigTo smtpSignConfig;
	private volatile SmtpCheckConfigTo smtpCheckConfig;
	private volatile SmtpConfigTO mailAdminConfig;
	private volatile SmtpInboxTO inboxConfig;

	public OrgContext(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public SmtpSignConfigTo getSmtpSignConfig() {
		return smtpSignConfig;
	}

	public void setSmtpSignConfig(SmtpSignConfigTo smtpSignConfig) {
		this.smtpSignConfig = smtpSignConfig;
	}

	public SmtpCheckConfigTo getSmtpCheckConfig() {
		return smtpCheckConfig;
	}

	public void setSmtpCheckConfig(SmtpCheckConfigTo smtpCheckConfig) {
		this.smtpCheckConfig = smtpCheckConfig;
	}

	public SmtpConfigTO getMailAdminConfig() {
		return mailAdminConfig;
	}

	public void setMailAdminConfig(SmtpConfigTO mailAdminConfig) {
		this.mailAdminConfig = mailAdminConfig;
	}

	public SmtpInboxTO getInboxConfig() {
		return inboxConfig;
	}

	public void setInboxConfig(SmtpInboxTO inboxConfig) {
		this.inboxConfig = inboxConfig;
	}
}
