package welroren.secsignerext;

/**
 * The kind of a directory service of an organisation: an external LDAP directory, a cloud
 * directory reached through an OIDC identity provider (Azure AD), or this server's own user and
 * group store.
 */
public enum DirectoryType {
    LDAP,
    AZUREAD,
    SECSIGNIDSERVER
}
