package welroren.secsignerext;

import java.time.LocalDate;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a running release that is more than a year old, so the admins update the server.
 */
public class VersionNotificationSource implements NotificationSource {

    public VersionNotificationSource(RequestContext requestContext) {
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.VERSION);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        Release release = Release.current();
        return release.getReleaseDate().isBefore(LocalDate.now().minusYears(1))
                ? List.of(new VersionNotification(userId, orgId, release.getVersion())) : List.of();
    }
}
