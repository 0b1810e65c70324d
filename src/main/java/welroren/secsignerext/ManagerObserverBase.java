package welroren.secsignerext;

import java.util.Objects;

/**
 * A manager or observer of a portfolio: a user, a user group, a contact directory group or a
 * generic (external directory) user group.
 */
public interface ManagerObserverBase {

    Long getUserId();

    Long getUserGroupId();

    Long getContactDirGroupId();

    Long getGenericUserGroupId();

    default Long getGenericGroupId() {
        return getGenericUserGroupId();
    }

    /**
     * Whether both entries name the same user, user group, contact directory group and generic
     * user group.
     */
    static boolean isSameUser(ManagerObserverBase first, ManagerObserverBase second) {
        return Objects.equals(first.getUserId(), second.getUserId())
                && Objects.equals(first.getUserGroupId(), second.getUserGroupId())
                && Objects.equals(first.getContactDirGroupId(), second.getContactDirGroupId())
                && Objects.equals(first.getGenericUserGroupId(), second.getGenericUserGroupId());
    }
}
