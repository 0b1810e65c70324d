package welroren.secsignerext;

/**
 * Types of the in-app notifications. The code is stored in the notificationtype column; it is the
 * simple name of the notification class.
 */
public enum NotificationType2 {

	ADMIN_CONFIG("AdminConfigNotification", false),
	CHANGELOG("ChangelogNotification", false),
	LICENCE_EXPIRY("LicenceExpiryNotification", false),
	MAINTENANCE_EXPIRY("MaintenanceExpiryNotification", false),
	PUSH_SETTINGS("PushSettingsNotification", false),
	RESOURCE_ACCEPTED("ResourceAcceptedNotification", true),
	RESOURCE_REJECTED("ResourceRejectedNotification", true),
	SHARED_ACCESS_INVITATION("SharedAccessInvitationNotification", true),
	CONTACT_REQUEST_RECEIVED("ContactRequestNotification", false),
	INITIAL("InitialNotification", false),
	CERTIFICATE_EXPIRY("CertificateExpiryNotification", false),
	USER_LIMIT("UserLimitNotification", false),
	STORAGE_SPACE("StorageSpaceNotification", false),
	OPEN_SIGNATURES("OpenSignaturesNotification", false),
	VERSION("VersionNotification", false),
	SMTP_SIGN_CONFIG("SmtpSignConfigNotice", false),
	SMTP_CHECK_CONFIG("SmtpCheckConfigNotice", false),
	SMTP_INBOX_CONFIG("SmtpInboxConfigNotice", false);

	private final String code;
	private final boolean resourceBound;

	NotificationType2(String code, boolean resourceBound) {
		this.code = code;
		this.resourceBound = resourceBound;
	}

	public String getCode() {
		return code;
	}

	/** Whether notifications of this type carry the key of the object they are about. */
	public boolean isResourceBound() {
		return resourceBound;
	}

	/**
	 * The type with this code, or null.
	 */
	public static NotificationType2 fromCode(String code) {
		for (NotificationType2 type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
