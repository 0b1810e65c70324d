/*
 * Stores, for one user in one org, when notifications were last checked, together with mail
 * preferences kept as plain strings and longs. The Settings inner class gives a typed view that
 * reads and writes the same fields directly, so changes through it land in the entity.
 * wasCheckedRecently and markChecked take a Clock, so callers decide the current time.
 */
package welroren.secsignerext;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * When the notifications of a user in an org were last checked, and how the user wants to be mailed about them.
 */
public class PeriodicCheck extends Entity {
	private static final long serialVersionUID = 20261217201L;

	/** A check younger than this is not repeated by a scheduled run. */
	static final Duration CHECK_INTERVAL = Duration.ofHours(1);

	/**
	 * Names are in the same order as the fields below and are returned by defAttributes.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"lastCheck",
		"emailSentOption",
		"customSelectedNotifications",
		"reminderFrequency",
		"reminderIntervalInDays",
	};

	private Long orgId;
	private Long userIdId;
	private Date lastCheck;
	private String emailSentOption;
	private String customSelectedNotifications;
	private Long reminderFrequency;
	private Long reminderIntervalInDays;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public boolean wasCheckedRecently(Clock clock) {
		// Recent means strictly less than an hour ago. With lastCheck at 10:00, a clock at 10:59
		// gives true and one at 11:00 gives false. A null lastCheck gives false.
		return lastCheck != null && lastCheck.toInstant().plus(CHECK_INTERVAL).isAfter(clock.instant());
	}

	public PeriodicCheck markChecked(Clock clock) {
		lastCheck = Date.from(clock.instant());
		return this;
	}

	public Settings getSettings() {
		return new Settings();
	}

	/** The mail settings of the check; they are stored with it. */
	public class Settings {

		public NotificationSettings.EmailSentOption getEmailSentOption() {
			// valueOf throws IllegalArgumentException if the stored text names no EmailSentOption
			// constant.
			return emailSentOption == null ? null : NotificationSettings.EmailSentOption.valueOf(emailSentOption);
		}

		public void setEmailSentOption(NotificationSettings.EmailSentOption option) {
			emailSentOption = option == null ? null : option.name();
		}

		public List<String> getCustomSelectedNotifications() {
			// The stored text is comma-joined, so "A,B" reads as [A, B]. Null or empty text reads
			// as an empty list. The returned list is fixed-size, and a type containing a comma
			// comes back split.
			return customSelectedNotifications == null || customSelectedNotifications.isEmpty() ? List.of() : Arrays.asList(customSelectedNotifications.split(","));
		}

		public void setCustomSelectedNotifications(List<String> types) {
			// An empty list is stored as "" and reads back empty, while null is stored as null.
			customSelectedNotifications = types == null ? null : String.join(",", types);
		}

		public Long getReminderFrequency() {
			return reminderFrequency;
		}

		public void setReminderFrequency(Long frequency) {
			reminderFrequency = frequency;
		}

		public Long getReminderIntervalInDays() {
			return reminderIntervalInDays;
		}

		public void setReminderIntervalInDays(Long days) {
			reminderIntervalInDays = days;
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	/**
	 * Raw accessors for the same field that Settings converts; they bypass the enum check.
	 */
	public String getEmailSentOption() {
		return emailSentOption;
	}

	public void setEmailSentOption(String emailSentOption) {
		this.emailSentOption = emailSentOption;
	}

	public String getCustomSelectedNotifications() {
		return customSelectedNotifications;
	}

	public void setCustomSelectedNotifications(String customSelectedNotifications) {
		this.customSelectedNotifications = customSelectedNotifications;
	}

	public Long getReminderFrequency() {
		return reminderFrequency;
	}

	public void setReminderFrequency(Long reminderFrequency) {
		this.reminderFrequency = reminderFrequency;
	}

	public Long getReminderIntervalInDays() {
		return reminderIntervalInDays;
	}

	public void setReminderIntervalInDays(Long reminderIntervalInDays) {
		this.reminderIntervalInDays = reminderIntervalInDays;
	}
}
