package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builder of the restrictions of a notification: who may see it.
 */
public class NotificationSettings {

	/** Which notifications a user also gets by mail. */
	public enum EmailSentOption {
		NONE, IMPORTANT, ALL, CUSTOM
	}

	private boolean restrictedToAdmins;
	private boolean restrictedToFirstOrgAdmins;
	private final List<Permission> requiredRights = new ArrayList<>();

	/** Only admins see the notification. */
	public NotificationSettings adminOnly(boolean adminOnly) {
		this.restrictedToAdmins = adminOnly;
		return this;
	}

	/**
	 * A global notification concerns the whole server, so only the admins of the first org see it.
	 */
	public NotificationSettings global(boolean global) {
		this.restrictedToFirstOrgAdmins = global;
		return this;
	}

	/** The reader must hold all these rights. */
	public NotificationSettings permissions(Permission... permissions) {
		this.requiredRights.addAll(Arrays.asList(permissions));
		return this;
	}

	public NotificationRestrictions build() {
		return new NotificationRestrictions(this);
	}

	public boolean isRestrictedToAdmins() {
		return restrictedToAdmins;
	}

	public boolean isRestrictedToFirstOrgAdmins() {
		return restrictedToFirstOrgAdmins;
	}

	public List<Permission> getRequiredRights() {
		return Collections.unmodifiableList(requiredRights);
	}
}
