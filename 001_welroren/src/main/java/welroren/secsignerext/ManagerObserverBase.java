package welroren.secsignerext;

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
}
