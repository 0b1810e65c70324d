/*
 * Keeps each user's stored periodic notifications in step with what a set of NotificationSource
 * objects currently report. runPeriodicCheck, runManualCheck and loadInitialNotifications loop
 * over the org's system-admin ids and log and swallow per-user failures, while
 * checkUserNotifications targets one user and wraps failures in ServiceException.
 * checkNotifications is the core: it consults the PeriodicCheckDao record and the shared clock to
 * skip scheduled runs that ran recently. It then builds a NotificationFilter from master-org
 * status, admin flag and granted permissions. Finally it keeps, deletes or inserts notifications
 * and stamps the check record.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PeriodicNotificationJob {

    /**
     * Request context handed to every notification source and to OrgDao.isMasterOrg.
     */
    final RequestContext database;
    /**
     * One clock serves both wasCheckedRecently and markChecked, so the test and the stamp read the
     * same system-default-zone time.
     */
    final Clock clock = Clock.systemDefaultZone();

    public PeriodicNotificationJob(RequestContext database) {
        this.database = database;
    }

    /**
     * Builds the seven sources, the certificate one with explicit CertificateCheckSettings, and
     * checks each system admin with isAdmin true. The scheduled flag passes through, so true lets
     * a recent check suppress the run for that user.
     */
    public void runPeriodicCheck(Long orgId, Connection connection, boolean scheduled) {
        Logger.logInfo("Execute Periodic Notifications Check for Org " + orgId + " started.");
        List<NotificationSource> notificationSubscriptions = Arrays.asList(
                new CertificateNotificationSource(this.database, connection, new CertificateCheckSettings()),
                new LicenseNotificationSource(this.database, connection),
                new UserAccountNotificationSource(this.database, connection),
                new VersionNotificationSource(this.database),
                new StorageNotificationSource(this.database, connection),
                new SignatureNotificationSource(this.database, connection),
                new ConfigurationNotificationSource(this.database, connection)
        );

        // If the admin lookup failed, getSysAdminIds yields an empty list and no user is checked;
        // a failure for one user is logged and the loop continues.
        this.getSysAdminIds(orgId, connection).stream()
                .forEach((userId) -> {
                    try {
                        Logger.logSevere("Execute Periodic Notifications Check for Org " + orgId + " and User " + userId);
                        this.checkNotifications(userId, orgId, true, notificationSubscriptions, scheduled, connection);
                    } catch (Exception ex) {
                        Logger.logWarning("Periodic job could not be executed for user " + userId + ". " + ex.getMessage());
                    }
                });
    }

    /**
     * Runs the seven sources for one user as a scheduled check, so a recent check makes it return
     * without work. Any exception inside, checked or not, is rethrown as ServiceException.
     */
    public void checkUserNotifications(@NotNull Long userId, @NotNull Long orgId, boolean isAdmin, Connection connection)
            throws ServiceException, DatabaseException, SQLException, NotificationCheckException, IOException, NotificationSourceException {

        Objects.requireNonNull(userId, "Periodic notification check could not be executed. User Id is null.");
        Objects.requireNonNull(orgId, "Periodic notification check could not be executed. Org Id is null.");

        List<NotificationSource> notificationSubscriptions = Arrays.asList(
                new CertificateNotificationSource(this.database, connection),
                new LicenseNotificationSource(this.database, connection),
                new UserAccountNotificationSource(this.database, connection),
                new VersionNotificationSource(this.database),
                new StorageNotificationSource(this.database, connection),
                new SignatureNotificationSource(this.database, connection),
                new ConfigurationNotificationSource(this.database, connection)
        );

        try {
            this.checkNotifications(userId, orgId, isAdmin, notificationSubscriptions, true, connection);
        } catch (Exception ex) {
            throw new ServiceException("Executing periodic check failed. ", ex);
        }
    }

    /**
     * Uses the caller's sources and passes scheduled false, so the recent-check guard never
     * applies. A failure for one admin is logged with its stack trace and the next admin is still
     * processed.
     */
    public void runManualCheck(Long orgId,
                               List<NotificationSource> notificationSubscriptions,
                               Connection connection) {

        this.getSysAdminIds(orgId, connection).forEach((userId) -> {
            try {
                Logger.logSevere("Execute manually triggered Notifications Check for Org " + orgId + " and User " + userId);
                this.checkNotifications(userId, orgId, true, notificationSubscriptions, false, connection);
            } catch (Exception ex) {
                Logger.logSevere("Manually triggered job could not be executed for user " + userId + ". " + ex.getMessage());
                Logger.logStackTrace(ex);
            }
        });
    }

    public void checkNotifications(@NotNull Long userId,
                                   @NotNull Long orgId,
                                   boolean isAdmin,
                                   @NotNull List<NotificationSource> notificationSubscriptions,
                                   boolean scheduled,
                                   Connection connection)
            throws ServiceException, SQLException, DatabaseException, IOException, NotificationCheckException, NotificationSourceException {

        var emptyCheck = DaoFactory.getDao(PeriodicCheckDao.class).loadCheck(userId, orgId, connection);
        // Only scheduled runs honour the recent-check guard; manual runs always proceed.
        if (scheduled && emptyCheck.wasCheckedRecently(this.clock)) {
            Logger.logInfo("Periodic Check is ignored for User " + userId + " and Org " + orgId);
            return;
        }

        var filter = new NotificationFilterBuilder()
                .firstOrgAdmin(OrgDao.isMasterOrg(orgId, this.database, connection))
                .admin(isAdmin)
                .rights(this.getApplicableRights(userId, connection))
                .build();

        var existingNotifications = DaoFactory.getDao(NotificationDao2.class).findNotifications(userId, orgId, connection);
        var notificationTypes = this.collectNotificationTypes(notificationSubscriptions);

        // Candidates are every notification any source reports for this org and user that passes
        // the filter.
        var notificationToAdd = notificationSubscriptions.stream()
                .map(p -> p.getNotifications(orgId, userId))
                .flatMap(Collection::stream)
                .filter(p -> p.isApplicable(filter))
                .collect(Collectors.toList());

        // This list is what gets inserted at the end: it starts as all candidates and loses each
        // one that matches an existing notification.
        var notificationsToDelete = new ArrayList<>(notificationToAdd);

        // Existing notifications that are still reported are kept, the others are deleted.
        for(var existingNotification : existingNotifications) {
            // Non-periodic notifications and those whose type no given source produces are left
            // untouched: neither updated nor deleted.
            if(this.shouldSkip(existingNotification, notificationTypes)) {
                Logger.logInfo("Notification with type " + existingNotification.getType() + " skipped in processing.");
                continue;
            }

            // Matching relies on Notification2.equals. For example, existing {A, B} and candidates
            // {A, C} keep A, delete B and insert C, and the log reports 1 new notification.
            var sameNotification = notificationToAdd.stream()
                    .filter(existingNotification::equals)
                    .findFirst();

            sameNotification.ifPresent((notification) -> {
                // Details are refreshed from the candidate only when the stored notification has
                // details. A save failure is only logged, and the notification still counts as
                // matched.
                if (existingNotification.hasDetails()) {
                    try {
                        DaoFactory.getDao(NotificationDao2.class).save(existingNotification.withDetails(notification.getDetails()), connection);
                    } catch (Exception e) {
                        Logger.logError("Details update failed. " + e.getMessage());
                    }
                }

                // remove drops one element equal to the existing notification, so it is not
                // inserted a second time.
                notificationsToDelete.remove(existingNotification);
            });

            if (!sameNotification.isPresent()) {
                DaoFactory.getDao(NotificationDao2.class).deleteNotification(existingNotification.getId(), orgId, connection);
            }
        }

        DaoFactory.getDao(NotificationDao2.class).insertAll(notificationsToDelete, connection);
        // The check record is stamped after the insert, also for manual runs and when nothing
        // changed.
        DaoFactory.getDao(PeriodicCheckDao.class).save(emptyCheck.markChecked(this.clock), connection);

        Logger.logInfo("Periodic Notifications Check for org " + orgId + " were successfully executed. " + notificationsToDelete.size() + " new notifications were added.");
    }

    /**
     * True when the notification is not periodic or its type is absent from the types this run's
     * sources produce.
     */
    private final boolean shouldSkip(Notification2 existingNotification, List<NotificationType2> notificationTypes) {
        return !existingNotification.isPeriodic() || !notificationTypes.contains(existingNotification.getType());
    }

    /**
     * Tests every Permission value one by one. A right whose check throws is treated as not
     * granted.
     */
    private final List<Permission> getApplicableRights(Long userId,
                                                      Connection connection) {
        return Arrays.stream(Permission.values())
                .filter((right) -> this.hasProcessRight(userId, right, connection))
                .collect(Collectors.toList());
    }

    /**
     * Loads the fixed initial notifications for each system admin, always with isAdmin true.
     */
    public void loadInitialNotifications(Long orgId,
                                         Connection connection) {

        Logger.logInfo("Load initial notifications for Org " + orgId + " started.");
        this.getSysAdminIds(orgId, connection).stream()
                .forEach((userId) -> {
                    try {
                        this.loadInitialNotificationsForUser(userId, orgId, true, connection);
                    } catch (Exception ex) {
                        Logger.logError("Initial loading job could not be executed for user " + userId + ". " + ex.getMessage());
                    }
                });
    }

    private final void loadInitialNotificationsForUser(Long userId,
                                                       Long orgId,
                                                       boolean isAdmin,
                                                       Connection connection) {

        // Two fixed notifications: an initial one and a changelog for Release.current().
        List<Notification2> notifications = Arrays.asList(
                new InitialNotification(userId, orgId),
                new ChangelogNotification(userId, orgId, Release.current())
        );

        try {
            var existingNotifications = DaoFactory.getDao(NotificationDao2.class).findAllNotifications(userId, orgId, connection);
            var filter = new NotificationFilterBuilder()
                    .firstOrgAdmin(OrgDao.isMasterOrg(orgId, this.database, connection))
                    .admin(isAdmin)
                    .rights(this.getApplicableRights(userId, connection))
                    .build();

            // A notification already among findAllNotifications' results is not added again; the
            // rest must also pass a filter built the same way as in periodic checks.
            var notificationToAdd = notifications.stream()
                    .filter((notification) -> !existingNotifications.contains(notification))
                    .filter((notification) -> notification.isApplicable(filter))
                    .collect(Collectors.toList());

            DaoFactory.getDao(NotificationDao2.class).insertAll(notificationToAdd, connection);
            Logger.logInfo("Initial notifications for user " + userId + " and org " + orgId + " were successfully loaded. " + notificationToAdd.size() + " new notifications were added");
        } catch (Exception ex) {
            // Any failure, including a failed insert, is logged here and not rethrown.
            Logger.logError("Failed to load initial notifications for org " + orgId + ". " + ex.getMessage());
        }
    }

    /**
     * Any lookup failure yields an empty list, so callers process no users for that org.
     */
    private final List<Long> getSysAdminIds(Long orgId, Connection connection) {
        try {
            return DaoFactory.getDao(UserGroupDao.class).findSysAdminIds(orgId, connection);
        } catch (Exception ex) {
            Logger.logError("Error occured during retrieving SysAdmins for org " + orgId);
            return Collections.emptyList();
        }
    }

    /**
     * Only a fully permitted result counts as having the right; an exception counts as not having
     * it.
     */
    private final boolean hasProcessRight(Long userId,
                                          Permission right,
                                          Connection connection) {
        try {
            UserIdManager idManager = DaoFactory.getDao(UserIdManager.class);
            return idManager.authorizeIdForProcess(userId, right.process, false, null, connection).isFullyPermitted();
        } catch (Exception ex) {
            Logger.logWarning("Checking if user " + userId + " has process rights failed. " + ex.getMessage());
            return false;
        }
    }

    /**
     * Union of all sources' notification types with duplicates removed; shouldSkip uses it to
     * decide which existing notifications this run handles.
     */
    private final List<NotificationType2> collectNotificationTypes(List<NotificationSource> notificationSubscriptions) {
        return notificationSubscriptions.stream()
                .flatMap((sub) -> sub.getNotificationTypes().stream())
                .distinct()
                .collect(Collectors.toList());
    }

}
