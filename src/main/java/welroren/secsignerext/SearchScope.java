package welroren.secsignerext;

/**
 * Where a user search looks: the caller's address books, the users of the caller's user
 * contingent, or all users of the tenant.
 */
public enum SearchScope {
    ADDRESSBOOK,
    CONTINGENT,
    TENANT
}
