package welroren.secsignerext;

/**
 * Where a user search looks for contacts: the user's address book (contact directory), the users
 * of the same user contingent, or the users of the same tenant.
 */
public enum ContactSource {
    ADDRESSBOOK,
    CONTINGENT,
    TENANT
}
