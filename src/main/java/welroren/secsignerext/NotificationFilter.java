package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

/**
 * What is known about the reader when notifications are chosen for them: admin of the first org,
 * admin, and the rights they hold. Built with NotificationFilterBuilder.
 */
public final class NotificationFilter {

	private final boolean firstOrgAdmin;
	private final boolean admin;
	private final List<Permission> rights;

	NotificationFilter(boolean firstOrgAdmin, boolean admin, List<Permission> rights) {
		this.firstOrgAdmin = firstOrgAdmin;
		this.admin = admin;
		this.rights = rights == null ? Collections.emptyList() : Collections.unmodifiableList(rights);
	}

	public boolean isFirstOrgAdmin() {
		return firstOrgAdmin;
	}

	public boolean isAdmin() {
		return admin;
	}

	public List<Permission> getRights() {
		return rights;
	}
}
