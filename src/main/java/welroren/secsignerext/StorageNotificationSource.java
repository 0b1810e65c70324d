/*
 * Offers a single notification type for low storage and builds it on demand from the file store
 * that holds the working directory. Each getNotifications call measures the store anew and returns
 * one StorageSpaceNotification or an empty list.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports when the file system the server works in has less than 10 percent free space.
 */
public class StorageNotificationSource implements NotificationSource {

    static final long MIN_FREE_PERCENT = 10;

    public StorageNotificationSource(RequestContext requestContext, Connection connection) {
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.STORAGE_SPACE);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        try {
            FileStore store = Files.getFileStore(Paths.get("").toAbsolutePath());
            // Integer division rounds down, so 9.9 % free counts as 9 and is reported. A store
            // that reports zero total space counts as fully free and raises nothing.
            long freePercent = store.getTotalSpace() == 0 ? 100 : store.getUsableSpace() * 100 / store.getTotalSpace();
            return freePercent < MIN_FREE_PERCENT ? List.of(new StorageSpaceNotification(userId, orgId, freePercent)) : List.of();
        } catch (IOException e) {
            throw new NotificationSourceException("Cannot read the free storage space", e);
        }
    }
}
