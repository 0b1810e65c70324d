package welroren.secsignerext;

/**
 * Rights a user needs to see a notification. Each right is the data process that guards the REST
 * call the notification leads to; holding the right means being authorised for that process.
 */
public enum Permission {

	GET_ADMIN_NOTIFICATIONS("welroren.secsignid.rest.v1.Notifications.getAdminNotifications"),
	LICENSE_DETAILS("welroren.secsignid.rest.v1.Licence.getLicenceInfo"),
	GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration"),
	GET_SMTP_SIGN_CONFIGURATION("welroren.secsignid.rest.v1.SmtpConfiguration.getSmtpSignConfiguration"),
	GET_SMTP_INBOX_CONFIGURATION("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration");

	/** Name of the data process checked with UserIdManager.authorizeIdForProcess. */
	public final String process;

	Permission(String process) {
		this.process = process;
	}
}
