package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Stores notifications either for an organisation from a source or one at a time. Removal is keyed
 * by notification type, focused object and delegation.
 */
public interface OrgDataStore {

    public void storeForOrg(@NotNull Long orgId, NotificationSource notificationSource);

    public void store(@NotNull Notification2 notification);

    /**
     * Remove notification(s) from the store by the given ids.
     *
     * @param clazz  notification type
     * @param objectId - object id that is the focus of a notification
     * @param delegationId - delegation id of the user for which notifications need to be removed
     */
    public void removeByIds(@NotNull NotificationType2 clazz, @NotNull Long objectId, @NotNull Long delegationId) throws ServiceException;
}
