/*
 * Holds the restrictions copied from NotificationSettings at construction and tests a
 * NotificationFilter against them in order: first-org-admin, then admin, then required rights.
 */
package welroren.secsignerext;

import java.util.List;

public class NotificationRestrictions {

    private final boolean restrictToFirstOrgAdmins;
    private final boolean restrictToAdmins;
    private final List<Permission> requiredRights;

    public NotificationRestrictions(NotificationSettings notificationRestrictions) {
        this.restrictToFirstOrgAdmins = notificationRestrictions.isRestrictedToFirstOrgAdmins();
        this.restrictToAdmins = notificationRestrictions.isRestrictedToAdmins();
        this.requiredRights = notificationRestrictions.getRequiredRights();
    }

    /**
     * Returns false on the first failed check. The two admin failures are logged at severe level,
     * while a missing right returns false without logging. An empty requiredRights list passes any
     * filter, since containsAll of an empty list is true.
     */
    public boolean isApplicable(NotificationFilter notificationFilter) {
        if(this.restrictToFirstOrgAdmins && !notificationFilter.isFirstOrgAdmin()) {
            Logger.logSevere("Not applicable as Notifications is restricted to first org admins.");
            return false;
        }

        if(this.restrictToAdmins && !notificationFilter.isAdmin()) {
            Logger.logSevere("Not applicable as Notifications is restricted to admins.");
            return false;
        }

        if (!notificationFilter.getRights().containsAll(this.requiredRights)) {
            return false;
        }

        return true;
    }

}
