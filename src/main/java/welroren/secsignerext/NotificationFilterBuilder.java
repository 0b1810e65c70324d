/*
 * Collects reader flags and rights through chained setters that each return the builder; unset
 * flags stay false and rights start empty.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the NotificationFilter of a reader.
 */
public class NotificationFilterBuilder {

	private boolean firstOrgAdmin;
	private boolean admin;
	private List<Permission> rights = new ArrayList<>();

	public NotificationFilterBuilder firstOrgAdmin(boolean firstOrgAdmin) {
		this.firstOrgAdmin = firstOrgAdmin;
		return this;
	}

	public NotificationFilterBuilder admin(boolean admin) {
		this.admin = admin;
		return this;
	}

	public NotificationFilterBuilder rights(List<Permission> rights) {
		// The list is copied, so later changes by the caller do not reach the filter; a null list
		// throws NullPointerException.
		this.rights = new ArrayList<>(rights);
		return this;
	}

	public NotificationFilter build() {
		return new NotificationFilter(firstOrgAdmin, admin, rights);
	}
}
